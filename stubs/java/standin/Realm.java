/*
 * Part of the stand-in servers (not the product's own realm administration): the one realm that the
 * stand-in authentication server, router and key server belong to. It holds the realm signing key K
 * (DSA over the NameAssertion group, made at first start and kept in the key file), signs every name
 * assertion with it, and writes the realm's trust point for the client to import.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Random;

import landavio.fast.NameAssertion;
import landavio.security.AESPRNG;
import landavio.security.BigInteger;
import landavio.security.DSAKey;
import landavio.security.DSAParams;
import landavio.util.Base64;
import landavio.xml.XMLSyntaxException;
import landavio.xml.XPath;

public class Realm
{
    /** lifetime of the assertions of the servers, in seconds (8 hours) */
    private static final int s_serverLifetime = 8 * 60 * 60;

    private String m_name;
    private String m_authUrl;
    private DSAKey m_key;
    private Random m_random;

    /**
     * Reads the realm key from keyFile, or makes one and writes it there when the file does not
     * exist yet. The realm's trust point is added to this process's trust kernel, so the servers
     * can validate the assertions the realm issued.
     */
    public Realm(File keyFile, String realmName, String authUrl)
    {
        m_name = realmName.toUpperCase();
        m_authUrl = authUrl;
        m_random = new AESPRNG();

        DSAParams params = NameAssertion.getDSAParams();
        BigInteger x;
        try {
            x = readOrMakeKey(keyFile, params);
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to use the realm key file " + keyFile + ": " + e);
        }
        m_key = new DSAKey(params, x);

        try {
            NameAssertion.getTrustKernel().addTrustPoint(new XPath(getTrustPointXml()));
        } catch (XMLSyntaxException e) {
            throw new IllegalStateException("Invalid trust point: " + e);
        }
    }

    private BigInteger readOrMakeKey(File keyFile, DSAParams params)
        throws IOException
    {
        BigInteger x;
        if (keyFile.exists()) {
            BufferedReader in = new BufferedReader(new FileReader(keyFile));
            try {
                x = new BigInteger(1, Base64.decode(in.readLine().trim()));
            } finally {
                in.close();
            }
        } else {
            x = new BigInteger(params.getQ().bitLength(), m_random).mod(params.getQ());
            File dir = keyFile.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            Writer out = new FileWriter(keyFile);
            try {
                out.write(Base64.encode(x.toByteArray()));
                out.write("\n");
            } finally {
                out.close();
            }
        }
        return x;
    }

    public String getName()
    {
        return m_name;
    }

    public DSAKey getSigningKey()
    {
        return m_key;
    }

    /**
     * A fresh assertion for a server principal such as "landavio.stamr" or "mechanism/auth", with a
     * random secret of its own: get("publickey") is a DHPublicKey holding the private value.
     */
    public NameAssertion issueServerAssertion(String name)
    {
        BigInteger secret = new BigInteger(NameAssertion.getDSAParams().getQ().bitLength(), m_random);
        return new NameAssertion(name, m_name, null, m_name, 0, s_serverLifetime, secret, null,
                                 m_key, m_random);
    }

    /** the trust point of the realm: its name, the public key K and the URL of the auth server */
    public String getTrustPointXml()
    {
        return "<TrustPoint name=\"" + m_name + "\"><Authentication><KeyInfo><KeyValue>"
            + m_key.getPublicValue().getXml().toXMLString()
            + "</KeyValue></KeyInfo></Authentication><URL>" + m_authUrl + "</URL></TrustPoint>";
    }

    public void writeTrustPoint(File f)
        throws IOException
    {
        File dir = f.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        Writer out = new FileWriter(f);
        try {
            out.write(getTrustPointXml());
            out.write("\n");
        } finally {
            out.close();
        }
    }
}
