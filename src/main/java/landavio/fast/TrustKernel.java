package landavio.fast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import landavio.security.BigInteger;
import landavio.security.DSAPublicValue;
import landavio.security.PublicValue;
import landavio.security.RSAPublicValue;
import landavio.security.XMLSignature;
import landavio.util.Base64;
import landavio.xml.XMLElement;
import landavio.xml.XPath;
import landavio.xml.XPathNotFoundException;
import landavio.xml.XPathSyntaxException;

/**
 * Trust kernel, used to validate XML documents and keep an
 * organized collection of public values.
 */
 
public class TrustKernel {

    private static final String m_rcsid = "@(#)$Id: //depot/sigabanet/fast/common/main/src/java/landavio/fast/TrustKernel.java#13 $";

    // Prototype assertion outcome values
    private static final int DOCUMENT_VALID_INT              = 0;
    private static final int DOCUMENT_INVALID_INT            = 1;
    private static final int UNABLE_TO_DETERMINE_VALIDITY_INT= 2;

    /**
     * Valid document
     */
    public static ValidityOutcome DOCUMENT_VALID = 
        new ValidityOutcome(DOCUMENT_VALID_INT);
    
    /**
     * Invalid document
     */
    public static ValidityOutcome DOCUMENT_INVALID = 
        new ValidityOutcome(DOCUMENT_INVALID_INT);
    
    /**
     * Unable to determine validity
     */
    public static ValidityOutcome UNABLE_TO_DETERMINE_VALIDITY =
        new ValidityOutcome(UNABLE_TO_DETERMINE_VALIDITY_INT);

    // Hashtable containing our trust points
    private Hashtable m_tps          = new Hashtable(); 
    private Hashtable m_tpsByY       = new Hashtable(); 
    private boolean m_optimizeByDefault = false;

    /**
     * Default constructor. If the boolean parameter load is true, the TrustKernel
     * will attempt to load and valididate the default trust points on start up time.
     *
     * @param load
     */
    public TrustKernel(boolean load) 
        throws IllegalArgumentException
    {
        if (load) {
            try {
                loadTrustPoints();
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid trustpoints.xml specification: " + e);
            }
        }
    }
    /**
     * Default constructor. 
     * @see TrustKernel.TrustKernel(boolean)
     */
    public TrustKernel()
        throws IllegalArgumentException
    {
        this(true);
    }

    private String getResourceAsString( String s) throws IOException {
        InputStream is = getClass().getClassLoader().getResourceAsStream(s);
        // Null means the resource is missing. loadTrustPoints turns that into
        // IllegalStateException.
        if (is == null)
            return null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int count;
            while ((count = is.read(b)) != -1)
                bos.write(b, 0, count);
            return bos.toString("UTF-8");
        } finally {
            is.close();
        }
    }
    private void loadTrustPoints() 
        throws Exception
    {
        synchronized(m_tps) {
            String defaultTrustpoints;
            if ((defaultTrustpoints = getResourceAsString("landavio/fast/resources/trustpoints.xml")) != null) {
                
                XPath x = new XPath(defaultTrustpoints);		
                Enumeration tps = x.enumerate("/List/TrustPoint");
                while(tps.hasMoreElements()) {
                    XPath tp = (XPath)tps.nextElement();
					
					String name, url, path, keyXml=null;
					
					// Each relative query moves the cursor. restore() returns it to the saved
					// TrustPoint node before the next query.
					tp.save();
					name = tp.getStringValue("@name");
					tp.restore();
					
					// KeyInfo is read only when an Authentication element is present. Otherwise
					// keyXml stays null.
					if (tp.exists("./Authentication")) {
						keyXml = tp.getCanonicalXML("./KeyInfo");
						tp.restore();
					}
					
					url  = tp.getStringOptValue("./URL");
					tp.restore();
					
					path  = tp.getStringOptValue("./Path");
					
					TrustPoint t = new TrustPoint(name, keyXml, url, path);
					if (m_optimizeByDefault) t.optimize();
                    m_tps.put(t.getName(), t);	
                    String y;
                    if ((y = t.getY()) != null)
                        m_tpsByY.put(y, t);
                }
            } else {
                // The constructor rewraps this as IllegalArgumentException, as it does any other
                // loading error.
                throw new IllegalStateException("Unable to load default trust points.");
			}
        }
	}
	/**
	 * Validates a document, returning a class containing the validation outcome.
	 * Valid values are one of { DOCUMENT_VALID, DOCUMENT_INVALID, UNABLE_TO_DETERMINE_VALIDITY }.
	 * Some standard business logic:
	 * 0) Call checkValidity() on a document 
	 * 1) If outcome is DOCUMENT_VALID, continue
	 * 2) If outcome is DOCUMENT_INVALID, terminate processing and return an error message
	 * 3) If outcome is UNABLE_TO_DETERMINE_VALIDITY, get the trust point 
	 *    from getTrustPointURL(), resolve the URL and install the specified trust point 
	 *    with the addTrustPoint method.
	 * 4) If validity is still unable to be determined, terminate processing
	 *    and report an error message.
	 * 
	 * @param doc Document to test validity of
	 * @see landavio.fast.TrustKernel.ValidityOutcome
	 * @see landavio.fast.TrustKernel
	 */
	public ValidityOutcome checkValidity(XPath doc) {
		try {
			PublicValue pv = 
				PublicValue.getInstance(doc.getCanonicalXML("//Signature"));
			// Unknown keys are not treated as invalid. The caller may fetch and install the
			// missing trust point, then call this method again.
			if (match(pv) == null) 
				return UNABLE_TO_DETERMINE_VALIDITY;
			if (!XMLSignature.verify(doc, pv))
				return DOCUMENT_INVALID;

			// Verification succeeded
			return DOCUMENT_VALID;
		} catch (Exception e) {
            // Any failure ends up here and counts as DOCUMENT_INVALID. This covers a missing
            // Signature element, unparsable key XML, a key type match() rejects, and errors thrown
            // during verification.
            return DOCUMENT_INVALID;
		}
	}


	/**
	 * Validates a document, returning true only if its signature matches
	 * a known trust point and verifies.
	 * 
	 * @param doc Document to test validity of
	 * @see landavio.fast.TrustKernel#checkValidity(XPath)
	 */
	public boolean valid(XPath doc) {
		// equals compares outcome values, not identity, so any ValidityOutcome built with 0 counts
		// as valid.
		if (checkValidity(doc).equals(DOCUMENT_VALID))
				return true;
		else return false;	
	}

	/**
	 * Adds a specified trust point to the trust kernel, replacing any
	 * preexisting trust point with the same name.
	 * 
	 * @exception NullPointerException if name is null
	 * @exception IllegalArgumentException if the key information is invalid
	 */
    public void addTrustPoint(String name, String Base64KeyXML, String URL, String Path) 
        throws IllegalArgumentException
    {
        // The trust point is parsed and optimized before the lock is taken. A bad key therefore
        // throws without touching either table.
        TrustPoint t = new TrustPoint(name, Base64KeyXML, URL, Path);
        if (m_optimizeByDefault) t.optimize();

		TrustPoint t2;
		
        synchronized(m_tps) {
			// The old entry's Y must come out of m_tpsByY before the new one goes in. Otherwise a
			// replaced key would still match documents through the index.
			if ( (t2 = (TrustPoint)m_tps.get(t.getName())) != null) {
				// Remove the preexisting trustpoint, if it exists
				m_tps.remove(t.getName());
				unindex(t2);
			}
					
			m_tps.put(t.getName(), t);
			String y;
			if ((y = t.getY()) != null) m_tpsByY.put(y,t);
        }
    }
    /**
     * Adds a specified trust point to the trustkernel. Identical to addTrustPoint
     * except that the public value is passed directly instead of as key XML.
     * @see TrustKernel.addTrustPoint(String, String, String, String)
     */
	public void addTrustPoint(String name, PublicValue pv, String URL, String Path) 
	throws IllegalArgumentException{
		TrustPoint t = new TrustPoint(name, pv, URL, Path);
        if (m_optimizeByDefault) t.optimize();

		TrustPoint t2;
		
        synchronized(m_tps) {
			if ( (t2 = (TrustPoint)m_tps.get(t.getName())) != null) {
				// Remove the preexisting trustpoint, if it exists
				m_tps.remove(t.getName());
				unindex(t2);
			}
					
			m_tps.put(t.getName(), t);
			String y;
			if ((y = t.getY()) != null) m_tpsByY.put(y,t);
        }
	}

	/**
	 * Adds a specified trust point to the trust kernel, where a 
	 * trust point is represented in XML form.
     * @see TrustKernel.addTrustPoint(String, String, String, String)
	 */
	public void addTrustPoint(XPath trustPointXML) 
		throws IllegalArgumentException
	{
		String name, url, path, keyXml=null;
		
		try {
			// The cursor moves to the first TrustPoint anywhere in the document. The save() after
			// it anchors the relative queries that follow.
			trustPointXML.moveTo("//TrustPoint");
			trustPointXML.save();
			name = trustPointXML.getStringValue("@name");
			trustPointXML.restore();
			
			if (trustPointXML.exists("./Authentication")) {
				keyXml = trustPointXML.getCanonicalXML("./KeyInfo");
				trustPointXML.restore();
			}
			
			url  = trustPointXML.getStringOptValue("./URL");
			trustPointXML.restore();
			
			path  = trustPointXML.getStringOptValue("./Path");
		} catch (XPathSyntaxException e) {
			throw new IllegalArgumentException("Invalid TrustPoint.");
		} catch (XPathNotFoundException e) {
			throw new IllegalArgumentException("Invalid TrustPoint.");
		}
		
		TrustPoint t = new TrustPoint(name, keyXml, url, path);
        if (m_optimizeByDefault) t.optimize();
		TrustPoint t2;
		
        synchronized(m_tps) {
			if ( (t2 = (TrustPoint)m_tps.get(t.getName())) != null) {
				// Remove the preexisting trustpoint, if it exists
				m_tps.remove(t.getName());
				unindex(t2);
			}
					
			m_tps.put(t.getName(), t);
			String y;
			if ((y = t.getY()) != null) m_tpsByY.put(y,t);
        }
	}
    
	/**
	 * Removes the named trustpoint if it exists and returns "true"
	 * if the trustpoint was successfully removed.
	 *
	 * @param name Name of the trustpoint to remove.
	 */
	public boolean removeTrustPointByName(String name) {
        synchronized(m_tps) {
            String n = name.toUpperCase();
            TrustPoint t = (TrustPoint)m_tps.get(n);
            if (t != null) {
                m_tps.remove(n);
                unindex(t);
                return true;
            } else return false;
        }
    }

    /**
     * Returns an enumeration containing the names of the trustpoints
     * within the kernel. You can retrieve the XML for the trustpoints
     * with the getTrustPointXML() method.
     */
    public Enumeration getTrustPointNames() {
        // The names come back in upper case. They are the stored keys, not the names as they were
        // passed in.
        return m_tps.keys();
    }

    /**
     * Keyless trust points count as well.
     */
    public int getKernelSize() {
        return m_tps.size();
    }

    /**
     * Returns the trustpoint with the name specified. You can get the
     * names to pass to this function by calling the getTrustPointNames()
     * method, returning an Enumeration.
     *
     * @param name Name of the trustpoint to retrieve.
     * @see landavio.fast.TrustKernel.getTrustPointNames
     */
	public String getTrustPointXML(String name) {
		TrustPoint t = (TrustPoint)m_tps.get(name.toUpperCase());
        if (t == null) return null;

		XMLElement tp;
		XMLElement auth;
		XMLElement keyInfo;
		XMLElement keyValue;

		tp = new XMLElement(null, "TrustPoint");
		tp.setAttribute("name", t.getName());

		auth = new XMLElement(null, "Authentication");
		if (t.m_pv != null) tp.addChild(auth);
		
		// URL is written as a sibling of Authentication, not inside it, which is the same layout
		// the XML readers expect.
		XMLElement url = new XMLElement(null, "URL", t.m_url);
		tp.addChild(url);

		keyInfo = new XMLElement(null, "KeyInfo");
		auth.addChild(keyInfo);

		keyValue = new XMLElement(null, "KeyValue");
		keyInfo.addChild(keyValue);

		// The key XML is nested as TrustPoint/Authentication/KeyInfo/KeyValue.
		if (t.m_pv != null) keyValue.addChild(t.m_pv.getXml());
		try {
			XPath xp = new XPath(tp);
		
			xp.indent("/", 1);
			return xp.getCanonicalXML();
		} catch (XPathSyntaxException e) {
			throw new IllegalStateException("Internal error: getTrustPointXML():" + e);
		} catch (XPathNotFoundException e) {
			throw new IllegalStateException("Internal error: getTrustPointXML():" + e);
		} 	
	}
	/**
	 * Returns the URL for a trust point, specified by its name 
	 * @return URL of the trustpoint or null if no such trustpoint can be found
	 */
	public String getTrustPointURL(String name) {
		TrustPoint t = (TrustPoint)m_tps.get(name.toUpperCase());
		if (t != null) return t.m_url;
		return null;
	}


    /**
     * Returns true if the kernel contains the specified trustpoint.
     */
	public boolean contains(String name) {
		return m_tps.containsKey(name.toUpperCase());
	}
    
    /**
     * Optimizes the trustkernel storage locations for the
     * specified trust point.
     */
    public void optimizeTrustPoint(String name) {
        TrustPoint t = (TrustPoint)m_tps.get(name.toUpperCase());
        if (t != null) t.optimize();
    }

    /**
     * Sets (or unsets) optimization for all present trust points and newly
     * installed trust points.
     *
     * @see TrustKernel.optimizeTrustPoint(String)
     */
    public void setOptimizeAll(boolean optimize) {
        // Passing false only stops optimizing trust points added later. Trust points that are
        // already optimized stay that way.
        m_optimizeByDefault = optimize;
        if (m_optimizeByDefault) {
            Enumeration e = m_tps.keys();
            while (e.hasMoreElements()) 
                optimizeTrustPoint((String)e.nextElement());
        }
    }

	private void unindex(TrustPoint t) {
		String y = t.getY();
		if (y == null || m_tpsByY.get(y) != t) return;
		m_tpsByY.remove(y);
		Enumeration e = m_tps.elements();
		while (e.hasMoreElements()) {
			TrustPoint o = (TrustPoint)e.nextElement();
			if (y.equals(o.getY())) {
				m_tpsByY.put(y, o);
				return;
			}
		}
	}

	private String match(PublicValue pv) {
		String Y ;
		// The lookup key has to be built exactly as TrustPoint builds m_Y, or a stored trust point
		// could never be found. DSA keys use Y and RSA keys use the modulus, Base64 of the
		// BigInteger bytes.
		if (pv instanceof DSAPublicValue) {	
			Y = Base64.encode(((DSAPublicValue)pv).
							  getPublicValue().toByteArray());
		} else if (pv instanceof RSAPublicValue) {
			Y = Base64.encode(((RSAPublicValue)pv).
							  getModulus().toByteArray());
		} else throw new IllegalStateException("Unsupported public value type: " + pv);
		
			synchronized(m_tps) {
				TrustPoint t;

				// The Y index only narrows the search. The full public value must also be equal,
				// so a key whose Y or modulus happens to collide with a trust point's key is still
				// not matched.
				if ((t = (TrustPoint)m_tpsByY.get(Y)) != null) {
					if (t.getPublicValue().equals(pv))
						return t.getName();
				}
			}
		return null;
	}


	/**
	 * Class to hold a trust point
	 */
    class TrustPoint {
        String m_name;
        String m_url;
		String m_path;
        PublicValue m_pv;
        String m_Y;
        
        TrustPoint(String name, String Base64KeyXML, String URL, String Path) 
            throws IllegalArgumentException
        {
            // Names are stored in upper case, and every lookup upper-cases its argument, so names
            // are case-insensitive. A null name throws NullPointerException.
            m_name = name.toUpperCase();
            m_url  = URL;
			m_path = Path;

			// Without key XML the trust point is keyless. It has no Y, is never put in m_tpsByY,
			// and so can never validate a document.
			if (Base64KeyXML != null) {
				try {
					m_pv = PublicValue.getInstance(Base64KeyXML);
					if (m_pv instanceof DSAPublicValue) {
						m_Y = Base64.encode(((DSAPublicValue)m_pv).
											getPublicValue().toByteArray());
					} else if (m_pv instanceof RSAPublicValue) {
						m_Y = Base64.encode(((RSAPublicValue)m_pv).
											getModulus().toByteArray());
					} else m_Y = null;
				} catch (Exception e) {
					throw new IllegalArgumentException("Invalid authentication method.");
				}
				// A key of any type other than DSA or RSA is rejected here, as is one that fails
				// to parse.
				if (m_Y == null)
					throw new IllegalArgumentException("Invalid authentication method.");
			} else {
				m_pv = null;
			}

        }

		TrustPoint(String name, PublicValue pv, String URL, String Path) 
        throws IllegalArgumentException
        {
            m_name = name.toUpperCase();
			m_pv = pv;
            m_url  = URL;
			m_path = Path;

			// A null public value is accepted and, as with the other constructor, gives a keyless
			// trust point.
			if (m_pv != null) {
				try {
					if (m_pv instanceof DSAPublicValue) {
						m_Y = Base64.encode(((DSAPublicValue)m_pv).
											 getPublicValue().toByteArray());
					} else if (m_pv instanceof RSAPublicValue) {
						m_Y = Base64.encode(((RSAPublicValue)m_pv).
											 getModulus().toByteArray());
					} else m_Y = null;
				} catch (Exception e) {
					throw new IllegalArgumentException("Invalid authentication method.");
				}
				if (m_Y == null)
					throw new IllegalArgumentException("Invalid authentication method.");
			} 
		}
       
        public String getName() {
            return m_name;
        }
            
        public String getY() {
            return m_Y;
        }

        public PublicValue getPublicValue(){
            return m_pv;
        }

        public void optimize() {
            // Only DSA keys are affected. RSA and keyless trust points are left as they are.
            if (m_pv instanceof DSAPublicValue) {
                // Mark these guys for optimization, if possible
                
                DSAPublicValue dsaPV = (DSAPublicValue)m_pv;
                // Get DSAParams for convenience
                BigInteger p = dsaPV.getDSAParams().getP();
                BigInteger g = dsaPV.getDSAParams().getG();
                
                // The public value Y, the constant 2 and the generator g are each passed to
                // BigInteger.optimize with modulus p.
                BigInteger.optimize(dsaPV.getPublicValue(), p);
                BigInteger.optimize(BigInteger.valueOf(2L), p);
                BigInteger.optimize(g, p);
            }
        }
    }

	/**
	 * Class that contains the specification of a tribool that returns the
	 * outcome of a validity check. Valid values would be one of:
	 * DOCUMENT_VALID, DOCUMENT_INVALID, UNABLE_TO_DETERMINE_VALIDITY
	 */
	public static class ValidityOutcome {
		private int m_outcomeIntValue;
		
		ValidityOutcome(int v) {
			m_outcomeIntValue = v;
		}
		
		int getOutcomeIntValue() {
			return m_outcomeIntValue;
		}
		
		public boolean equals(Object obj) {
			try {
				// Outcomes compare by their int value, 0, 1 or 2. A null argument or one of
				// another type gives false instead of throwing.
				return(((ValidityOutcome)obj).getOutcomeIntValue() == m_outcomeIntValue);
			} catch (Exception e) {
				return false;
			}
		}
	}
}
