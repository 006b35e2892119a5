/*
 * Produces and checks RSASSA-PKCS1-v1_5 signatures. sign and verify build the same padded block
 * through encode, which wraps the given bytes in a DER DigestInfo tagged with the SHA-1 algorithm
 * identifier and pads it to one byte less than the modulus length. sign raises that block to the
 * private exponent. verify raises the signature to the public exponent and compares the result
 * with a newly encoded block. toByteArray fixes each integer result to an exact byte length.
 */
package landavio.security;

import landavio.util.Base64;

/**
 * Implementation of RSA signature operations.
 **/

public class RSA
{
    private static final String m_rcsid = "@(#)$Id: //depot/common/security/main/src/java/landavio/security/RSA.java#1 $";

    private static final String m_sha1algIdOid = "1 3 14 3 2 26";

    /**
     * RSASSA-PKCS1-v1_5 signature generation operation.
     *
     * @param key RSA private key.
     * 
     * @param message Message to "hash"
     */
    public static byte[] sign(RSAKey key, byte[] message)
    {	
        int modLen;

        byte[] abyte0;
        byte[] sig;

        modLen = key.getModulusLength();
	
        // The block is modLen - 1 bytes and starts with 0x01; the usual leading zero byte is left
        // out because it adds nothing to the positive integer built from the block.
        abyte0 = encode(message, m_sha1algIdOid, modLen - 1);

        // The result is left-padded with zeros to exactly modLen bytes; null means it needed more
        // bytes than that.
        sig    = toByteArray(new BigInteger(1, abyte0).modPow(key.getPrivateExponent(),
                                                              key.getModulus()), modLen);

        if(sig == null){
            throw new IllegalStateException("RSA.sign: integer is too big?");
        }
	
        return(sig);
    }

    /**
     * RSASSA-PKCS1-v1_5 signature verification operation.
     *
     * @param key RSA public key.
     * 
     * @param sig Signature to verify.
     *
     * @param message Message to "hash"
     */
    public static boolean verify(RSAPublicValue key, byte[] sig,
                                 byte[] message)
    {
        byte[] abyte1;
        int modLen;

        modLen = key.getModulusLength();
	
        if(sig.length != modLen){
            return(false);
        }
	
        // The recovered integer is sized to modLen - 1 bytes to match what encode returns; a value
        // needing more bytes gives null and fails verification.
        if((abyte1 = toByteArray(new BigInteger(1, sig).modPow(key.getExponent(),
                                                               key.getModulus()), modLen - 1)) == null){
            return(false);
        }

        return(arraycmp(abyte1, encode(message, m_sha1algIdOid, modLen - 1)));
    }

    /**
     * Encodes a message for signature.
     * 
     * @return Encoded message.
     */
    private static byte[] encode(byte[] message, String oid, int emLen)
    {
	StringBuffer buff;
        byte[] tmp;

	buff = new StringBuffer();

	// ASN1.encode turns this markup into DER: SEQUENCE { SEQUENCE { OID, NULL }, OCTET STRING }.
	// The message travels Base64-encoded inside the markup and is not hashed here.
	buff.append("<der>");
	buff.append("<sequence>");
	buff.append("<sequence>");
	buff.append("<object-identifier value='");
	buff.append(oid);
	buff.append("'/>");
	buff.append("<null/>");
	buff.append("</sequence>");
	buff.append("<octet-string>");
	buff.append(Base64.encode(message));
	buff.append("</octet-string>");
	buff.append("</sequence>");
	buff.append("</der>");

        try{
            tmp = ASN1.encode(buff.toString());
        }
        catch(Exception ex){
            throw new IllegalStateException("RSA.encode: internal error: " +
                                            ex);
        }
	
        // Requiring ten spare bytes guarantees at least eight 0xFF padding bytes, because padSize
        // is emLen minus the DER length minus two.
        if(emLen < tmp.length + 10){
            throw new IllegalStateException("RSA.encode: Intended encoded " + 
                                            "message length too short");
        }

	byte[] ret;
	int pos;
        int padSize;

        // Example: emLen 127 and 35 DER bytes give padSize 90, so ret holds 1 + 90 + 1 + 35 = 127
        // bytes.
        padSize = emLen - tmp.length - 2;

	ret = new byte[1 + padSize + 1 + tmp.length];

	pos = 0;

	ret[pos++] = 1;

	/* Write FF padding.
	 */
        for(int i = padSize; i > 0; i--){
            ret[pos++] = (byte)0xFF;
        }

	/* Prefix-free string "00"
	 */
	ret[pos++] = 0;

	/* Encoded message.
	 */
	System.arraycopy(tmp, 0, ret, pos, tmp.length);
		
	return(ret);
    }


    private static boolean arraycmp(byte[] first, byte[] second)
    {
        if(first.length != second.length){
            return(false);
        }

        int i = first.length;

        while(i-- > 0){
            if(first[i] != second[i]){
                return(false);
            }
        }

        return(true);
    }


    private static byte[] toByteArray(BigInteger bin, int length)
    {  
        byte[] tmp; 

        tmp = bin.toByteArray();

        if(tmp.length == length){
            return(tmp);
        }
	
        // One leading zero byte is discounted as a sign byte, and the remaining bytes are copied
        // right-aligned into a zeroed array. Example: 126 significant bytes with length 128 gain
        // two leading zeros, and a 129-byte array starting with zero fits into 128.
        int setBytes = tmp.length;
	
        if(tmp[0] == 0){
            setBytes--;
        }
	
        if(setBytes > length){
            return(null);
        }
	
        byte[] ret = new byte[length];
	
        System.arraycopy(tmp, tmp.length - setBytes, ret, 
                         length - setBytes, setBytes);

        return(ret);
    }
}
