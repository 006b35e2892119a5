package landavio.sigobj;

import landavio.jlang.JavaSymbols;
import landavio.xml.XMLElement;

/**
 * One enum constant: its int value, field names, natural name, description and, when known, its
 * runtime instance.
 */
public class EnumMemberDef implements CodeGenConstants,
                                      JavaSymbols {
    private static final String VAL_SUFFIX="_VAL";
    private String[] m_desc;
    private int m_val;
    private String m_constantMember;
    private String m_constantValMember;
    private String m_naturalName;
    /**
     * Null for members read from XML or built with the five-argument constructor.
     */
    private SigEnumBase m_enumVal;
    /**
     * Constructor
     *
     * @param index the index of this constimer
     * @param constantMember the constant member name
     * @param constantValMember the member value name
     * @param naturalName the natural name for the value
     * @param desc the description of this member
     */
    public EnumMemberDef(int index,
                         String constantMember,
                         String constantValMember,
                         String naturalName,
                         String[] desc) {
        this(index,
             constantMember,
             constantValMember,
             naturalName,
             desc,
             null);
    }
    /**
     * Constructor
     *
     * @param index the index of this constimer
     * @param constantMember the constant member name
     * @param constantValMember the member value name
     * @param naturalName the natural name for the value
     * @param desc the description of this member
     */
    public EnumMemberDef(int index,
                         String constantMember,
                         String constantValMember,
                         String naturalName,
                         String[] desc,
                         SigEnumBase enumVal) {
        // The index becomes the int value of the constant.
        m_val=index;
        m_constantMember=constantMember;
        m_constantValMember=constantValMember;
        m_naturalName=naturalName;
        m_desc=desc;
        m_enumVal=enumVal;
    }
    /**
     * Constructor for dynamic class reading
     */
    public EnumMemberDef() {
    }
    /**
     * Constructor for dynamic class reading
     */
    public EnumMemberDef(int index) {
        m_val=index;
    }
    /**
     * Set the enum constant value
     * @param enumVal the enum value
     */
    public void setEnumVal(SigEnumBase enumVal) {
        m_enumVal=enumVal;
    }
    /**
     * Get the enum value.  If reading from serialized information, this can return null and the enum Val should be determined from the index of this object
     * @return the enumVal
     */
    public SigEnumBase getEnumVal() {
        return m_enumVal;
    }
    /**
     * Set the description
     *
     * @param desc the descritpion of this enum constant
     */
    public void setDescription(String[] desc) {
        m_desc=desc;
    }
    /**
     * Returns the description
     */
    public String[] getDescription() {
        return m_desc;
    }
    /**
     * Set the val of this member
     *
     * @param val the val
     */
    public void setVal(int val) {
        m_val=val;
    }
    /**
     * Returns the val
     *
     * @return val
     */
    public int getVal() {
        return m_val;
    }
    /**
     * Sets the name of constant member
     *
     * @param constantMember the member name
     */
    public void setConstantMember(String constantMember) {
        m_constantMember=constantMember;
    }
    /**
     * Returns the constant member name
     *
     * @return the constant memeber name
     */
    public String getConstantMember() {
        return m_constantMember;
    }
    /**
     * Set the natural name
     *
     * @param naturalName the natural name
     */
    public void setNaturalName(String naturalName) {
        m_naturalName=naturalName;
    }
    /**
     * Returns the natural name
     *
     * @return naturalname
     */
    public String getNaturalName() {
        return m_naturalName;
    }
    /**
     * Set the name of the constant value member
     *
     * @param constantValMember the name
     */
    public void setConstantValMember(String constantValMember) {
        m_constantValMember=constantValMember;
    }
    /**
     * Returns the name of the constant value member
     *
     * @return the name
     */
    public String getConstantValMember() {
        return m_constantValMember;
    }
    /**
     *Write this object as XML
     *
     * @return the XML
     */
    public XMLElement toXMLSource() {
        XMLElement ret=new XMLElement(null,
                                      "Member");
        // Neither the value nor the _VAL member name is written. On reading, the value comes from
        // position and the name is rebuilt from the constant.
        ret.setAttribute("naturalName",
                         getNaturalName());
        ret.setAttribute("constant",
                         getConstantMember());
        // The Description element is left out when the description is null or has no lines.
        if(getDescription()!=null&&getDescription().length>0) {
            StringBuffer sb=new StringBuffer();
            for(int i=0;i<getDescription().length;i++) {
                if(i!=0) {
                    // Lines are joined with the platform line separator, or "\r\n" when that
                    // property is not set.
                    sb.append(System.getProperty("line.separator",
                                                 "\r\n"));
                }
                sb.append(getDescription()[i]);
            }
            XMLElement descElement=new XMLElement(null,
                                                  "Description");
            descElement.setData(sb.toString());
            ret.addChild(descElement);
        }
        return ret;
    }
    /**
     * Read from XML and generate the EnumMemberDef
     *
     * @param element the element to read
     * @param index the index of this enum constant
     * @return the EnumMemberDef
     */
    public static EnumMemberDef readMemberFromSource(XMLElement element,
                                                     int index) throws CodeGenException {
        EnumMemberDef ret=new EnumMemberDef(index);
        ret.setNaturalName(CodeGenHelper.readRequiredAttribute(element,
                                                               "naturalName"));
        // The constant name is optional. When it is absent it is derived from the natural name
        // through makeConstantName.
        ret.setConstantMember(CodeGenHelper.readOptionalAttribute(element,
                                                                  "constant",
                                                                  null));
        if(ret.getConstantMember()==null) {
            ret.setConstantMember(CodeGenHelper.makeConstantName(ret.getNaturalName()));
        }
        // The value member name always follows the constant, so XML cannot choose it; "RED"
        // becomes "RED_VAL".
        ret.setConstantValMember(ret.getConstantMember()+VAL_SUFFIX);
        ret.setDescription(CodeGenHelper.readDescription(element));
        return ret;
    }
}
