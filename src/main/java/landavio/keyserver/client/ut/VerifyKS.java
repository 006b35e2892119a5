/*
 * Checks that a key server can be reached for a user. It authenticates the user name, password and
 * realm against an authentication server, taken from the optional fourth argument or a built-in
 * URL. It then builds the key-server URL from the host in the first "ks-info" entry of the
 * assertion's "azdata". Finally it asks that server to generate a key for a VerifyResource whose
 * only allowed principal is name@realm, and prints the status the resource holds afterward.
 */
package landavio.keyserver.client.ut;

import landavio.HttpRemoteXmlProtocol;
import landavio.fast.NameAssertion;
import landavio.fast.PasswordAuthenticator;
import landavio.keyserver.client.KSStatus;
import landavio.keyserver.client.KeyServer;
import landavio.security.AESPRNG;
import landavio.util.TextTemplate;
import landavio.xml.XMLElement;

public class VerifyKS
{
    /**
     * The {1} placeholder is filled with the key server's host attribute by
     * TextTemplate.setParameter(1, ...).
     */
    private static final String s_ksTemp = "http://{1}/dks10/dks";
    private static final String s_auth = "http://mail.vendor.example/sigauth10/sigauth";

    public static void main(String[] args)
    {
        NameAssertion nameAssertion = null;
        
        String authUrl;
        // Exactly three or four arguments are accepted; any other count prints usage and returns.
        if (args.length == 4)
        {
            authUrl = args[3];    
        }
        else if ((args.length < 3) || (args.length > 4))
        {
            System.out.println("VerifyKS uname pwd realm [auth svr URL]\n");
            return;
        }
        else
        {
            authUrl = s_auth;
        }


        try
        {
            String ksUrl = null;
            
            TextTemplate tt = new TextTemplate(s_ksTemp);
            HttpRemoteXmlProtocol httpProtocol = new HttpRemoteXmlProtocol(authUrl);
            // Times only the authentication round trip.
            long t1 = System.currentTimeMillis();
            PasswordAuthenticator pwauth = new PasswordAuthenticator("VerifyKS", httpProtocol,
                new AESPRNG());

            nameAssertion = pwauth.authenticate(args[0], args[1], args[2]);
            long t2 = System.currentTimeMillis();
            System.out.println("Time to authenticate (success): " + (t2 - t1));

            // The "azdata" value is cast to an XMLElement array, so any other type ends in the
            // catch block.
            XMLElement[] azdata = (XMLElement[])nameAssertion.get("azdata");
            for (int i=0; i<azdata.length; i++)
            {
                XMLElement ent = azdata[i];
                if (ent.getElementName().equalsIgnoreCase("ks-info"))
                {
                    XMLElement hostPort = ent.getChild("key-server");
                    tt.setParameter(1, hostPort.getAttribute("host"));
                    ksUrl = tt.format();
                    // The first matching entitlement wins; later "ks-info" entries are ignored.
                    break;
                }
            }


            // Without a "ks-info" entry there is no server to test, so the program exits at once.
            if (ksUrl == null)
            {
                System.out.println("did not find key-server entitlement");
                System.exit(0);
            }

            KeyServer ks = KeyServer.createKeyServer(ksUrl);
            VerifyResource res = new VerifyResource(nameAssertion.getString("name") +
                '@' + nameAssertion.getString("realm"));

            // The outcome is read back from the resource, not from a return value. getStatus
            // returns whatever status was last passed to addStatus, or null if none was.
            ks.generateKey(res, nameAssertion, res.getAllowedPrincipals()[0]);
            KSStatus status = res.getStatus();
            if (!status.isSuccess())
            {
                System.out.println("Key server error: " + status.toString());
            }
            else
            {
                System.out.println("Key server test succeeded.");
            }
        }
        catch (Exception e)
        {
            System.out.println("Exception occurred: " + e.toString());
            e.printStackTrace();
        }

        System.out.println("\nExiting.\n");
        // Exits with status 0 in every path that reaches here, whether the test succeeded or not.
        System.exit(0);
    }

}
