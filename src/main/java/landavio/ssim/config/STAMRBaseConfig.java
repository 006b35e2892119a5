/*
 * Models the "stamr-base-config" element. It covers domain data (name, realm, FindTalk host and
 * port), trust points, the AsServer section and the list of services. The AsServer section holds
 * the trusted and preferred authentication realms, the connection timeout, the listen port, three
 * thread pools, keep-alive and auto-logout. Most getters use searchElement and return null when
 * the path is absent, while setters reach the element through getElement and write into it. The
 * save and import hooks both run validate, so an AsClient section is present after either one, and
 * toString reads everything back for debugging.
 */
package landavio.ssim.config;

import java.util.Vector;

import landavio.ssim.config.elements.Pool;
import landavio.ssim.config.elements.Service;
import landavio.ssim.config.elements.TrustPoint;
import landavio.ssim.config.elements.TrustPoints;

public class STAMRBaseConfig extends ConfigDb
{
	public static final String KEYNAME = "stamr-base-config";

	public STAMRBaseConfig()
	{
		super(KEYNAME);
	}



	public void beforeSave()
	{
		validate();
	}

	public void afterImport()
	{
		validate();
	}

	/**
	 * Adds an empty AsClient child only when none is found, so running it on every save and import
	 * adds at most one.
	 */
	private void validate()
	{
		// -- make sure the AsClient section exists --
		if (searchElement("AsClient") == null)
		{
			ConfigDb asClient = new ConfigDb("AsClient");
			addElement( asClient );
		}
	}

	//
	// General Configuration
	//

	public void setTrustPoints(TrustPoints trustpoints)
	{
		findAndReplaceOrAdd(trustpoints.getElement());
	}

	public TrustPoints getTrustPoints()
	{
		// Unlike the getters built on searchElement, this wraps getElement's result directly, with
		// no null check.
		return new TrustPoints(getElement("TrustPoints"));
	}

	public String getDomain()
	{
		ConfigElement e = searchElement("Domain/Name");
		if (e != null)
			return e.getValue();
		return null;
	}

	public void setDomain(String domain)
	{
		ConfigElement e = getElement("Domain/Name");
		e.setValue(domain);
	}

	public String getFindTalkHost()
	{
		ConfigElement e = searchElement("Domain/findtalk/host");
		if (e != null)
			return e.getValue();
		return null;
	}

	public void setFindTalkHost(String host)
	{
		ConfigElement e = getElement("Domain/findtalk/host");
		e.setValue(host);
	}

	public String getFindTalkPort()
	{
		ConfigElement e = searchElement("Domain/findtalk/port");
		if (e != null)
			return e.getValue();
		return null;
	}

	public String getRealm()
	{
		ConfigElement e = searchElement("Domain/Realm");
		if (e != null)
			return e.getValue();
		return null;
	}

	public void setRealm(String realm)
	{
		ConfigElement e = getElement("Domain/Realm");
		e.setValue(realm);
	}

	public void setFindTalkPort(String port)
	{
		ConfigElement e = getElement("Domain/findtalk/port");
		e.setValue(port);
	}

	//
	// Presence (AsServer)
	//

	public String[] getTrustedAuthRealms()
	{
		// Collects, in child order, the values of children named TrustedRealm, matched ignoring
		// case; other children such as PreferredConnectionRealm are skipped. Returns null both
		// when AsServer/Authentications is missing and when it holds no trusted realm, never an
		// empty array. For example, children TrustedRealm=a, PreferredConnectionRealm=p,
		// trustedrealm=b give {"a","b"}.
		ConfigElement e = searchElement("AsServer/Authentications");
		if (e==null)
			return null;
		Vector vRealms = new Vector();
		ConfigElement[] children = e.getElements();
		for (int i=0; i<children.length; i++)
		{
			if (children[i].getName().compareToIgnoreCase("trustedrealm") == 0)
				vRealms.add(children[i].getValue());
		}
		if (vRealms.size() > 0)
		{
			String[] realms = new String[ vRealms.size() ];
			// The array passed in has exactly the right size, so toArray fills and returns it and
			// the cast to String[] holds.
			return (String[])vRealms.toArray(realms);
		}
		return null;
	}

	public void setTrustedAuthRealms(String[] realms)
	{
		// Rebuilds the Authentications children from realms, which must be non-null; an empty
		// array leaves only the preferred realm. Any child other than the preferred realm is
		// dropped, and the preferred realm ends up after the trusted realms.
		ConfigElement e = getElement("AsServer/Authentications");
		ConfigElement eRealms[] = new ConfigElement[realms.length];
		for (int i=0; i<realms.length; i++)
		{
			eRealms[i] = new ConfigDb("TrustedRealm");
			eRealms[i].setValue(realms[i]);
		}
		// keep the preferred realm, setElements replaces all children
		ConfigElement preferredRealm = e.searchElement("PreferredConnectionRealm");
		e.setElements(eRealms);
		// put the preferred realm back
		if (preferredRealm != null)
			e.addElement(preferredRealm);
	}

	public String getPreferredConnectRealm()
	{
		ConfigElement e = searchElement("AsServer/Authentications/PreferredConnectionRealm");
		if (e != null)
			return e.getValue();
		return null;
	}

	public void setPreferredConnectRealm(String realm)
	{
		ConfigElement e = getElement("AsServer/Authentications/PreferredConnectionRealm");
		e.setValue(realm);
	}

	public String getConnTTC()
	{
		ConfigElement e = searchElement("AsServer/Connections/InactiveTimeToClose");
		if (e != null)
			return e.getValue();
		return null;
	}

	public void setConnTTC(String ttc)
	{
		ConfigElement e = getElement("AsServer/Connections/InactiveTimeToClose");
		e.setValue(ttc);
	}

	public void setListenPort( String port )
	{		
		setElementValue( "AsServer/Connections/ListenPort", port );
	}

	public String getListenPort()
	{
		return getElementValue( "AsServer/Connections/ListenPort" );
	}

	public Pool getConnectionsPool()
	{
		ConfigElement e = searchElement("AsServer/Connections/Pool");
		if (e != null)
			return new Pool(e);
		return null;
	}

	public void setConnectionsPool(Pool pool)
	{
		// The pool element is replaced or added inside AsServer/Connections, with the parent
		// reached through getElement. The processors and writers pools below follow the same
		// pattern.
		ConfigElement e = getElement("AsServer/Connections");
		e.findAndReplaceOrAdd(pool.getElement());
	}

	public Pool getProcessorsPool()
	{
		ConfigElement e = searchElement("AsServer/Processors/Pool");
		if (e != null)
			return new Pool(e);
		return null;
	}

	public void setProcessorsPool(Pool pool)
	{
		ConfigElement e = getElement("AsServer/Processors");
		e.findAndReplaceOrAdd(pool.getElement());
	}

	public Pool getWritersPool()
	{
		ConfigElement e = searchElement("AsServer/Writers/Pool");
		if (e != null)
			return new Pool(e);
		return null;
	}

	public void setWritersPool(Pool pool)
	{
		ConfigElement e = getElement("AsServer/Writers");
		e.findAndReplaceOrAdd(pool.getElement());
	}

	public String getKeepAliveResolution()
	{
		ConfigElement e = searchElement("AsServer/KeepAliveResolution");
		if (e != null)
			return e.getValue();
		return null;
	}

	public void setKeepAliveResolution(String s)
	{
		ConfigElement e = getElement("AsServer/KeepAliveResolution");
		e.setValue(s);
	}

	public String getAutoLogout()
	{
		return searchValue("AsServer/AutoLogout");
	}

	public void setAutoLogout(String truefalse)
	{
		setElementValue( "AsServer/AutoLogout", truefalse);
	}

	//
	// Services (list)
	//

	public Service[] getServices()
	{
		// Wraps each child named service, matched ignoring case, in a Service and keeps their
		// order. Returns null when Services is missing or holds no such child.
		ConfigElement e = searchElement("Services");
		if (e == null)
			return null;
		Vector vServ = new Vector();
		ConfigElement[] children = e.getElements();
		for (int i=0; i<children.length; i++)
		{
			if (children[i].getName().compareToIgnoreCase("service") == 0)
				vServ.add(new Service(children[i]));
		}
		if (vServ.size() > 0)
		{
			Service[] services = new Service[ vServ.size() ];
			return (Service[])vServ.toArray(services);
		}
		return null;
	}

	public void setServices(Service[] services)
	{
		// Replaces every child of Services with the given services' elements, so any entry left
		// out is removed; services must be non-null.
		ConfigElement e = getElement("Services");
		ConfigElement eServs[] = new ConfigElement[services.length];
		for (int i=0; i<services.length; i++)
		{
			eServs[i] = services[i].getElement();
		}
		e.setElements(eServs);
	}

	//
	// Debugging
	//

	public String toString()
	{
		// Builds a multi-line debug summary from the getters; a missing value prints as "null"
		// through string concatenation.
		String str = "STAMR base configuration\n";

		str += "keepaliveresolution: " + getKeepAliveResolution() + "\n";
		str += "FThost: " + getFindTalkHost() + ", FTport: " + getFindTalkPort() + "\n";

		str += "preferredrealm: " + getPreferredConnectRealm() + "\n";
		str += "realm: " + getRealm() + "\n";
		TrustPoints tps = getTrustPoints();
		if (tps != null)
		{
			TrustPoint[] trustpoints = tps.getTrustpoints();
			for (int i=0; trustpoints!=null && i < trustpoints.length; i++)
			{
				str += "trustpoint: " + trustpoints[i].getTrustpointName() + "\n";
			}
		}

		// Each trusted realm is followed by ", ", including the last, so {"a","b"} gives
		// "trustedrealm: a, b, " and then a newline. With no realms the whole line is left out.
		String[] realms = getTrustedAuthRealms();
		if (realms != null && realms.length > 0)
			str += "trustedrealm: ";

		for (int i=0; realms!=null && i < realms.length; i++)
		{
			str += realms[i] + ", ";
		}
		if (realms != null && realms.length > 0)
			str += "\n";


		Service[] services = getServices();
		for (int i=0; services!=null && i < services.length; i++)
		{
			str += "service " + services[i].getServiceName() + ": " + services[i].getClassName() + ", " + services[i].getDownloadProto() + "\n";
		}

		Pool p = getConnectionsPool();
		if (p != null)
		{
			// Pool fields print in the order backlog, initial size, min, max.
			str += "ConnectionsPool: " + p.getBackLog() + ", " + p.getInitSize() + ", " + p.getMin() + ", " + p.getMax() + "\n";
		}

		p = getProcessorsPool();
		if (p != null)
		{
			str += "ProcessorsPool: " + p.getBackLog() + ", " + p.getInitSize() + ", " + p.getMin() + ", " + p.getMax() + "\n";
		}

		p = getWritersPool();
		if (p != null)
		{
			str += "WritersPool: " + p.getBackLog() + ", " + p.getInitSize() + ", " + p.getMin() + ", " + p.getMax() + "\n";
		}


		return str;
	}

}
