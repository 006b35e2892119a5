/*
 * Checks that each symmetric cipher named to Cipher.getInstance decrypts its own output back to
 * the plaintext. It also checks that EncryptedPasswordElement stores and reads back a password
 * under the default algorithm and under TDEA. The default algorithm is static state, so the second
 * test puts it back to AES in a finally block before any later test runs.
 */
package landavio.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import landavio.util.Base64;

import org.junit.Test;

/**
 * Symmetric ciphers through Cipher.getInstance, and passwords stored
 * through EncryptedPasswordElement / PasswordUtil.
 */
public class CipherTest
{
    /**
     * 13 bytes is not a multiple of the 8- or 16-byte blocks of these ciphers, so the ciphertext
     * length depends on how the final block is filled.
     */
    private static final byte[] s_text = "thirteen byte".getBytes();

    @Test
    public void getInstanceRoundTripsAesTdeaAndRc2() throws Exception
    {
        String[] algorithms = { "AES", "TDEA", "RC2-128" };
        Random r = new Random(1);
        // One 32-byte key from the seeded Random(1) serves all three algorithms.
        byte[] key = new byte[32];
        r.nextBytes(key);

        for (int i = 0; i < algorithms.length; i++) {
            Cipher enc = Cipher.getInstance(algorithms[i], r);
            enc.init(Cipher.ENCRYPT, key);
            byte[] ct = enc.transform(s_text);
            // getTransformedSize must predict the exact ciphertext length for a 13-byte input.
            assertEquals(algorithms[i], enc.getTransformedSize(s_text.length), ct.length);

            Cipher dec = Cipher.getInstance(algorithms[i], r);
            dec.init(Cipher.DECRYPT, key);
            assertTrue(algorithms[i], Arrays.equals(s_text, dec.transform(ct)));
        }
    }

    @Test
    public void storedPasswordReadsBackWithAesAndTdea() throws Exception
    {
        EncryptedPasswordElement aes = new EncryptedPasswordElement(null, "192.168.10.20");
        aes.encryptThenSetPassword("s3cret pass");
        assertEquals("s3cret pass", aes.decryptPassword());

        try {
            Cipher.setDefaultAlgorithm("TDEA");
            EncryptedPasswordElement tdea = new EncryptedPasswordElement(null, "192.168.10.20");
            tdea.encryptThenSetPassword("s3cret pass");
            // Decoded from Base64, the stored string starts with a ci attribute that names TDEA as
            // the cipher.
            assertTrue(new String(Base64.decode(tdea.getString())).startsWith("ci=\"TDEA\""));
            assertEquals("s3cret pass", tdea.decryptPassword());
        }
        finally {
            Cipher.setDefaultAlgorithm("AES");
        }
    }
}
