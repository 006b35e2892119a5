package landavio.sigobj;

import java.lang.reflect.Modifier;
import java.util.ArrayList;

import landavio.jlang.MutableClass;
import landavio.xml.XMLElement;

/**
 * Describes a generated enum type: the base class data plus an ordered member list in which each
 * member's position is its int value.
 */
public class EnumDef extends SigSerObjBaseDef {
    private EnumMemberDef[] m_enumMembers;
    /**
     * Constructor.
     * Use this constructor if you wish to create an Enum type using build dynamically.
     *
     * @param enumMembers the enum members
     * @param desc the description.  Use this to describe the enum as a whole (its uses in the code, for example)
     */
    public EnumDef(MutableClass mc,
                   int version,
                   EnumMemberDef[] enumMembers,
                   String[] desc) {
        super(mc,version,desc);
        // The array is stored as passed, not copied, so later changes to the caller's array show
        // up here.
        m_enumMembers=enumMembers;
    }
    public EnumDef() {
    }
    /**
     * Set the enumeration memebers of this enum def.
     * @param enumMembers the members of this enum
     */
    public void setEnumMembers(EnumMemberDef[] enumMembers) {
        m_enumMembers=enumMembers;
    }
    /**
     * Returns the enumeration members
     *
     * @return members
     */
    public EnumMemberDef[] getEnumMembers() {
        return m_enumMembers;
    }
    /**
     * Returns the syntax (written in XML ) describing this enum type
     * @return the CodeDefinition
     */
    public XMLElement  toXMLSource() {
        // Needs the members to be set first. Members are written in array order without their
        // values, so reading this back gives them the values 0 to n-1 again.
        XMLElement ret=new XMLElement(null,
                                      "EnumDef");
        objToSource(ret);
        EnumMemberDef[] enums=getEnumMembers();
        for(int i=0;i<enums.length;i++) {
            ret.addChild(enums[i].toXMLSource());
        }
        return ret;
    }
    /**
     * Read and create the enum entity from XML
     *
     * @param definition the element describing the enum
     * @exception CodeGenException thrown if the XML grammar isn't correct
     */
    public static EnumDef readEnumFromSource(XMLElement definition) throws CodeGenException {
        EnumDef ret=new EnumDef();
        //Read the base aspects
        landavio.sigobj.SigSerObjBaseDef.populateFromXMLSource(definition,
                                                             ret,
                                                             SigEnumBase.class.getName());
        // These are applied after the base attributes are read, so every enum class ends up
        // public, final and derived from SigEnumBase.
        ret.getMC().setModifiers(Modifier.PUBLIC|Modifier.FINAL);
        ret.getMC().setSuperclass(new MutableClass(SigEnumBase.class.getName()));
        //Now read the enum specific stuff
        ArrayList enumList=new ArrayList();
        // The value counts only "Member" children, so other child elements leave no gaps. Three
        // members get 0, 1 and 2, which matches MIN_VAL and MAX_VAL in the generated class.
        int index=0;
        for(int i=0;i<definition.getNumChildren();i++) {
            XMLElement child=definition.getChild(i);
            // The element name is compared case-insensitively, so "member" and "MEMBER" count too.
            if(child.getElementName().equalsIgnoreCase("Member")) {
                enumList.add(EnumMemberDef.readMemberFromSource(child,
                                                                index++));
            }
        }
        ret.setEnumMembers((EnumMemberDef[])enumList.toArray(new EnumMemberDef[enumList.size()]));
        return ret;
    }
}
