/*
 * Keeps talk client settings under the "talk" element, mostly as flat dotted keys such as
 * user.myacc_url and admin.findtalk_host. Trust points are stored differently: each is serialized
 * to an XML string with XMLConfigDb and kept as the text value of trustpoints/<name>, and
 * getTrustPoint parses one back.
 */
package landavio.ssim.config;

import java.io.IOException;

import landavio.ssim.config.elements.TrustPoint;

public class TalkClientConfig extends ConfigDb
{
	
	public TalkClientConfig()
	{
		super( "talk" );
	}

	public String toString()
	{
		TrustPoint tp = null;
		try
		{
			// getTrustPoint can throw, so a failure while building the text is returned as the
			// exception's string instead of being passed up.
			String s = "talkclient config:\nAccount url:    " + getUserAccountUrl() + "\n" +
				"Feedback email: " + getFeedbackEmailAddress() + "\n" +			
				"Support url:    " + getSupportUrl() + "\n" +
				"FindTalk host:  " + getFindTalkHost() + "\n" +
				"FindTalk port:  " + getFindTalkPort() + "\n" +
				"Domain:         " + getDomain() + "\n" +
				"TrustPoint:     " + ((tp=getTrustPoint())==null?"null":tp.getTrustpointName())  + "\n";
			
			return s;
		}
		catch (Exception e)
		{
			return e.toString();
		}
	}

	public void setUserAccountUrl( String url )
	{
		setElementValue("user.myacc_url", url );
	}

	public String getUserAccountUrl()
	{
		return getElementValue("user.myacc_url");
	}

	
	public void setFeedbackEmailAddress( String addr )
	{
		setElementValue("org.feedback", addr );
	}

	public String getFeedbackEmailAddress()
	{
		return getElementValue("org.feedback");
	}

	public void setSupportUrl( String url )
	{
		setElementValue("org.support_url", url );
	}

	public String getSupportUrl()
	{
		return getElementValue("org.support_url");
	}

	public void setFindTalkHost( String host )
	{
		setElementValue("admin.findtalk_host", host );
	}

	public String getFindTalkHost()
	{
		return getElementValue("admin.findtalk_host");
	}

	public void setFindTalkPort( String port )
	{
		setElementValue("admin.findtalk_port", port );
	}

	public String getFindTalkPort()
	{
		return getElementValue("admin.findtalk_port");
	}

	public void setAdminTrustPoint( TrustPoint p ) throws Exception
	{
		// The admin trust point is stored as serialized XML under admin.trustpoint, apart from the
		// trustpoints list that getTrustPoint reads.
		setElementValue("admin.trustpoint", XMLConfigDb.saveToString(p.getElement()));
	}

    public void setAdminRealm( String realm )
    {
        setElementValue("admin.realm", realm);
    }

	public void setTrustPoint( TrustPoint tp ) throws Exception
	{

		String realm = tp.getTrustpointName();
		// A trust point with no name is skipped without error; otherwise its name becomes the
		// child key. An IOException from serializing is rethrown as a plain Exception carrying its
		// text.
		if (realm != null)
		{
			try
			{
				String str =  XMLConfigDb.saveToString(tp.getElement());
				setElementValue( "trustpoints/" + realm, str );
			}
			catch (IOException e)
			{
				throw new Exception("Failed to save trustpoint " + e.toString());
			}
		}
	}

	public TrustPoint getTrustPoint() throws Exception
	{
		TrustPoint tp = null;
		ConfigElement e = getElement("trustpoints");
		if (e != null)
		{
			ConfigElement[] children = e.getElements();
			int x = 0;
			// Only the first child of trustpoints is parsed and returned, since the loop breaks
			// after one pass; with no children the result stays null.
			while (x < children.length)
			{
				String sTrustPoint = children[x].getValue();
				ConfigElement eTp = XMLConfigDb.elementFromString(sTrustPoint);
				tp = new TrustPoint( eTp );
				break;
			}
		}
		return tp;
	}

	public void setDomain( String domain )
	{
		setElementValue("admin.domain", domain );
	}

	public String getDomain()
	{
		return getElementValue("admin.domain");
	}
}
