/*
 * Builds a DSA issuer key on NameAssertion's shared DSA parameters, signs name assertions with it,
 * and checks that parsing one back succeeds only while the trust kernel holds a trust point with
 * that issuer's public key. The trust kernel is shared static state reached through
 * NameAssertion.getTrustKernel, so each test removes its trust points in a finally block to leave
 * later tests unaffected. Seeded Random instances give the same keys on every run.
 */
package landavio.fast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Random;

import landavio.security.BigInteger;
import landavio.security.DSAKey;
import landavio.xml.XPath;

import org.junit.Test;

/**
 * Name assertions signed with a DSA key and checked by the trust kernel.
 */
public class NameAssertionDSATest
{
    /**
     * One realm name ties each issued assertion to the trust point that must accept it.
     */
    private static final String s_realm = "REALM.TEST";

    @Test
    public void nameAssertionIssuedWithDsaKeyValidatesAgainstItsTrustPoint() throws Exception
    {
        Random r = new Random(1);
        DSAKey issuer = new DSAKey(NameAssertion.getDSAParams(), new BigInteger(160, r));
        TrustKernel kernel = NameAssertion.getTrustKernel();
        // The trust point carries the issuer's public value as XML inside KeyValue, which is what
        // the kernel checks this realm's assertions against.
        kernel.addTrustPoint(new XPath("<TrustPoint name=\"" + s_realm + "\"><Authentication><KeyInfo><KeyValue>"
            + issuer.getPublicValue().getXml(-1)
            + "</KeyValue></KeyInfo></Authentication><URL>http://127.0.0.1:1/auth</URL></TrustPoint>"));
        try {
            NameAssertion na = new NameAssertion("alice@example.com", s_realm, null, "mechanism/auth", 0, 0,
                                                 new BigInteger(1024, r), null, issuer, r);

            // Parsing from XML runs the signature check, so success here shows the kernel found
            // the trust point.
            NameAssertion parsed = new NameAssertion(na.getXml());
            assertEquals("alice@example.com", parsed.getString("name"));

            kernel.removeTrustPointByName(s_realm);
            try {
                // The same XML must now fail with NAUnknownSignatureException once the realm's
                // trust point is gone.
                new NameAssertion(na.getXml());
                fail("name assertion without trust point accepted");
            }
            catch (NAUnknownSignatureException e) {
            }
        }
        finally {
            // This repeats the removal at the start of the try on the passing path, so removing a
            // name that is no longer present must not throw.
            kernel.removeTrustPointByName(s_realm);
        }
    }

    @Test
    public void trustPointStillValidatesAfterACopyWithTheSameKeyIsRemoved() throws Exception
    {
        Random r = new Random(3);
        DSAKey issuer = new DSAKey(NameAssertion.getDSAParams(), new BigInteger(160, r));
        TrustKernel kernel = NameAssertion.getTrustKernel();
        String keyXml = issuer.getPublicValue().getXml(-1);
        kernel.addTrustPoint(new XPath("<TrustPoint name=\"" + s_realm + "\"><Authentication><KeyInfo><KeyValue>"
            + keyXml + "</KeyValue></KeyInfo></Authentication><URL>http://127.0.0.1:1/auth</URL></TrustPoint>"));
        // A second trust point under another name carries the identical key, so the kernel holds
        // two entries for one key.
        kernel.addTrustPoint(new XPath("<TrustPoint name=\"COPY." + s_realm + "\"><Authentication><KeyInfo><KeyValue>"
            + keyXml + "</KeyValue></KeyInfo></Authentication><URL>http://127.0.0.1:1/auth</URL></TrustPoint>"));
        try {
            NameAssertion na = new NameAssertion("alice@example.com", s_realm, null, "mechanism/auth", 0, 0,
                                                 new BigInteger(1024, r), null, issuer, r);

            // After the copy with the same key is dropped by name, the original must still accept
            // the assertion below.
            kernel.removeTrustPointByName("COPY." + s_realm);
            assertEquals("alice@example.com", new NameAssertion(na.getXml()).getString("name"));
        }
        finally {
            kernel.removeTrustPointByName("COPY." + s_realm);
            kernel.removeTrustPointByName(s_realm);
        }
    }

    @Test
    public void userKeyDerivedFromIdentityTokenMatchesTheSecretsDsaKey() throws Exception
    {
        // The user's secret is longer than q; the public value others derive from the
        // IdentityToken 2^x mod p must be the one that checks the user's signatures.
        Random r = new Random(2);
        DSAKey issuer = new DSAKey(NameAssertion.getDSAParams(), new BigInteger(160, r));
        NameAssertion own = new NameAssertion("bob@example.com", s_realm, null, "mechanism/auth", 0, 0,
                                              new BigInteger(1024, r), null, issuer, r);
        // Parsed from a DOM root, this is the assertion as another user sees it, with its public
        // value derived from the token rather than taken from the secret.
        NameAssertion seen = new NameAssertion(landavio.xml.XMLMessage.parse(own.getXml()).getDocumentRoot(), null, false);

        assertTrue(seen.getPublicValue().equals(own.getPublicValue()));
        // A signature made with the owner's secret must verify under the public value derived in
        // seen.
        assertTrue(seen.verify(own.sign("<note>\n  <text>hi</text>\n</note>", r)));
    }
}
