package landavio.sigobj;

import landavio.xml.XMLElement;

/**
 * Base for generated enums. A value is identified by its int together with its exact class.
 */
public abstract class SigEnumBase
 implements SigSerObject, SigSerObjectFactory
{
  public static final String VAL_DM = "EnumVal";

  /**
   * Value that is returned whenever there is a problem obtaining the
   * value of an enum.  This should never be a real value.
   */
  public static final int INVALID_VAL = Integer.MAX_VALUE;

  private final int m_val;
  private boolean m_writeOutStringVal;

  /**
   * The no-arg form carries INVALID_VAL.
   */
  public SigEnumBase()
  {
    this(INVALID_VAL);
  }

  protected SigEnumBase(final int val)
  {
    m_val = val;
  }

  public int getVal()
  {
    return m_val;
  }

  public void setWriteOutStringVal(boolean writeOutStringVal)
  {
    m_writeOutStringVal = writeOutStringVal;
  }

  public boolean isWriteOutStringVal()
  {
    return m_writeOutStringVal;
  }

  /**
   * Equal enums always share a hash. Different enum classes with the same int collide but stay
   * unequal.
   */
  public int hashCode()
  {
    return getVal();
  }

  public boolean equals(Object other)
  {
    if (other == this)
    {
      return true;
    }
    if (!(other instanceof SigEnumBase))
    {
      return false;
    }
    return ((((SigEnumBase)other).getVal() == m_val) && 
            (getClass().equals(other.getClass())));
  }

  /**
   * Pretty much is the same as toStringVal().  Child enums could choose
   * to override this if they want to have a different readable name
   *
   * @return a pretty name for the enum.  Pretty much the same as toStringVal()
   */
  public String toString()
  {
    return toStringVal();
  }

  /**
   * Only the int is written. m_writeOutStringVal plays no part here.
   */
  public void writeTo(XMLElement container)
  {
    SigSerialization.writeInt(container, VAL_DM, getVal());
  }

  protected static int readEnumIntVal(final XMLElement container)
    throws SigSerializationException
  {
    // -1 doubles as the "absent" marker, so a stored value of -1 is rejected as missing.
    final int ret = SigSerialization.readInt(container, VAL_DM, -1);
    if (ret == -1)
    {
      throw new SigSerializationException("Missing required element \"" + VAL_DM + "\"");
    }
    return ret;
  }

  public abstract String toStringVal();

  public abstract EnumDef toEnumDef();
}
