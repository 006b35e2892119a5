/*
 * Fixed set of SMRP method types. Each constant records its ASCII name in a static table as the
 * class initializes. Equality is by identity; parsing compares names case-insensitively through
 * matches, while toValue looks names up in the table.
 */
package landavio.stamr.common;

import java.util.HashMap;

import landavio.util.ASCIIString;

/**
 *
 * represents a particular SMRP type
 */
public class SMRPType {

    /**
     * These statics must stay above the constants, because static initializers run in textual
     * order and the constructor would otherwise find a null table.
     */
    private static int s_enum = 0;
    private static HashMap s_table = new HashMap();

    public static final SMRPType OPEN = new SMRPType("OPEN");
    public static final SMRPType CLOSE = new SMRPType("CLOSE");
    public static final SMRPType ERROR = new SMRPType("ERROR");
    public static final SMRPType KEEP_ALIVE = new SMRPType("KEEP-ALIVE");
    public static final SMRPType AUTHENTICATE = new SMRPType("AUTHENTICATE");
    public static final SMRPType SEND = new SMRPType("SEND");

    private SMRPType(String name)
    {
        m_enum = ++s_enum;
        m_name = new ASCIIString(name);
        m_stringName = name;
        s_table.put(m_name, this);
    }

    /**
     * Only the six constants exist, so reference identity is enough to tell types apart.
     */
    public boolean equals(Object obj)
    {
        return obj == this;
    }

    public boolean matches(ASCIIString name)
    {
        // Case-insensitive, so "Send" and "SEND" both match SEND.
        return m_name.equalsIgnoreCase(name);
    }

    public String toString()
    {
        return m_stringName;
    }

    public ASCIIString getName()
    {
        return m_name;
    }

    public SMRPType toValue(String name)
    {
        return toValue(new ASCIIString(name));
    }

    /**
     * Unlike matches, this uses the table's key equality; a name with no entry throws
     * IllegalArgumentException rather than returning null.
     */
    public SMRPType toValue(ASCIIString name)
    {
        SMRPType r = (SMRPType)s_table.get(name);
        if (r == null) {
            throw new IllegalArgumentException("no such SMRP type: " + name);
        }
        return r;
    }

    private int m_enum;
    private ASCIIString m_name;
    private String m_stringName;
}
