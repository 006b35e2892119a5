/*
 * Exercises a LocalKeyCache end to end from the command line: it opens the cache file named in the
 * first argument and checks that an unknown id is not found. It then inserts the requested number
 * of records and reads them back in reverse order, checking each key and printing how long each
 * phase took. Records alternate between two key-server URLs and share one key array whose last
 * byte carries the record index.
 */
package landavio.keyserver.client.ut;

import landavio.keyserver.client.LocalKeyCache;

public class TestKeyCache
{
    private static final String s_ksUrl1 = "http://keyserver.vendor.example";
    private static final String s_ksUrl2 = "http://keyserver.other.example";
    private static final String s_rtype = "SSEMAIL";

    /**
     * Template key: bytes 0–14 stay fixed, and byte 15 is overwritten with each record's index
     * before it is added.
     */
    private static byte[] s_key =
    {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0
    };

    public static void main(String[] args)
    {
        LocalKeyCache cache = null;

        try
        {
            if (args.length !=2)
            {
                System.out.println("usage: TestKeyCache <fileName> <numKeys>");
                System.exit(0);
            }

            LocalKeyCache.setCacheName(args[0]);
            cache = LocalKeyCache.openCache();

            byte[] key = cache.findKey(s_ksUrl1, s_rtype, "123456");
            if (key != null)
            {
                error("found non-existent key", "123456");
            }

            int numKeys = Integer.parseInt(args[1]);
            String ksUrl;
            long t0, t1;

            t0 = System.currentTimeMillis();
            for (int i=0; i<numKeys; i++)
            {
                // The same static array is reused for every record. Only the low 8 bits of the
                // index fit, so i=300 stores 44 and i=44 also stores 44.
                s_key[15] = (byte)(i & 0xff);
                // Odd indices go to the first URL and even ones to the second; the lookup loop
                // applies the same rule so each id is queried under the URL it was stored with.
                ksUrl = ((i & 1) == 1) ? s_ksUrl1 : s_ksUrl2;

                long now = System.currentTimeMillis();
                // Each record is given an expiry 2000 ms after the moment it was added.
                cache.addRecord(ksUrl, s_rtype, Integer.toString(i), now + 2000, s_key);
            }

            t1 = System.currentTimeMillis();
            System.out.println("insertion of " + numKeys + " keys in " + (t1 - t0));
            t0 = System.currentTimeMillis();
            for (int i=numKeys-1; i>=0; i--)
            {
                ksUrl = ((i&1) == 1) ? s_ksUrl1 : s_ksUrl2;
                key = cache.findKey(ksUrl, s_rtype, Integer.toString(i));
                if (key != null)
                {
                    boolean err = false;

                    // Stops before the last byte, which differs per record and is checked
                    // separately below; the first mismatch is reported and ends the scan.
                    for (int b=0; b<s_key.length-1; b++)
                    {
                        if (s_key[b] != key[b])
                        {
                            err = true;
                            error("mismatched key at " + b, Integer.toString(i));
                            break;
                        }
                    }

                    if (!err)
                    {
                        if (key[15] != (byte)(i & 0xff))
                        {
                            error("mismatched key last byte found " + key[15], Integer.toString(i));
                        }
                    }
                }
                else
                {
                    System.out.println("Record " + i + ": key not found");
                }

            }

            t1 = System.currentTimeMillis();
            System.out.println("lookup of " + numKeys + " keys in " + (t1 - t0));
            System.out.println("Test complete.");
            cache.close();
        }
        catch (Exception e)
        {
            // The cache may still be null if the failure happened before or during openCache.
            if (cache != null)
            {
                cache.close();
            }
            System.out.println("Exception: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Only prints the message; the test keeps running after an error.
     */
    private static void error(String err, String rc)
    {
        System.out.println("Error: " + err + " on " + rc);
    }

}
