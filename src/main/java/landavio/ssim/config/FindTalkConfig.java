/*
 * Gives typed access to a ConfigDb tree rooted at "findtalk-config": the domain, ttl and port are
 * child element values, plus a logger element and a TrustPoints list. The getters return null when
 * their element is absent; the setters create missing value elements through setElementValue.
 */
package landavio.ssim.config;

import landavio.ssim.config.elements.LogConfig;
import landavio.ssim.config.elements.TrustPoint;
import landavio.ssim.config.elements.TrustPoints;

public class FindTalkConfig extends ConfigDb
{
  static final String KEY_DOM = "domain";
  static final String KEY_TTL = "ttl";
  static final String KEY_PORT = "port";

  public FindTalkConfig()
  {
    super("findtalk-config");
  }
  
  public String getDomain()
  {
    return getElementValue(KEY_DOM);
  }

  public void setDomain(String domain)
  {
    setElementValue(KEY_DOM, domain);
  }

  public String getTTL()
  {
    return getElementValue(KEY_TTL);
  }

  public void setTTL(String ttl)
  {
    setElementValue(KEY_TTL, ttl);
  }
  
  public String getPort()
  {
    return getElementValue(KEY_PORT);
  }

  public void setPort(String port)
  {
    setElementValue(KEY_PORT, port);
  }
  
  public LogConfig getLogger()
  {
    LogConfig log = null;
    ConfigElement e = searchElement("logger");
    if (e != null)
      log = new LogConfig(e);
    return log;
  }

  public void setLogger(LogConfig log)
  {
    // findAndReplaceOrAdd matches on the element name, so repeated calls replace one logger
    // element rather than adding another.
    findAndReplaceOrAdd(log.getElement());
  }

  public TrustPoint[] getTrustpoints()
  {
    ConfigElement e = searchElement("TrustPoints");
    if (e == null)
      return null;
    TrustPoints tp = new TrustPoints(e);
    return tp.getTrustpoints();
  }

  /**
   * Does nothing when no TrustPoints element exists yet, unlike addTrustpoint, which creates it.
   */
  public void setTrustpoint(TrustPoint trustpoint, int index)
  {
    ConfigElement e = searchElement("TrustPoints");
    if (e == null)
      return;
    TrustPoints tp = new TrustPoints(e);
    tp.setTrustPoint(index, trustpoint);
    findAndReplaceOrAdd(tp.getElement());
  }
  
  public void addTrustpoint(TrustPoint t)
  {
    // getElement creates TrustPoints on first use, so the first trustpoint can be added to an
    // empty config.
    ConfigElement e = getElement("TrustPoints");
    e.addElement(t.getElement());
  }
}
