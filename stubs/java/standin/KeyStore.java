/*
 * Part of the stand-in servers: the keys that the stand-in key server generates and keeps, as the
 * IM server inside the router needs them.
 */
package standin;

public interface KeyStore
{
    /** the key of a Key-ID header value ("<ks url>?id=<id>") or of a bare id; null when unknown */
    public byte[] getKey(String keyId);

    /** generates and keeps a 32-byte key that the given principals ("name@realm", "@ANY" realms allowed) may fetch;
        returns its Key-ID header value */
    public String generateKey(String[] allowedPrincipals);
}
