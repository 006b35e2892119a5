/*
 * Base for error sets in which each instance is one error chosen by index within a
 * subclass-defined range. Its external code is the index plus a subclass offset. The constructor
 * validates the index, and the message helpers fetch localized text through the shared
 * LandavioServices localizer.
 */
package landavio;

public abstract class PolymorphicErrorSet extends BaseSigError
{
    private int m_index = 0;
    
    public PolymorphicErrorSet(int errorIndex)
    {
        super();
        m_index = errorIndex;
        // This check runs during superclass construction, so the getMinCode, getMaxCode and
        // getFacility overrides must not depend on subclass fields, which are still unset at that
        // point.
        Assert.is(errorIndex >= getMinCode() && errorIndex <= getMaxCode(),
                "Invalid " + getFacility() + " error code");
    }
    
    protected abstract int getOffset();
    
    protected int getMinCode() { return 0; }
    protected abstract int getMaxCode();
    /**
     * For example, index 5 with offset 1000 yields the string "1005".
     */
    public String getErrorCode() { return (m_index + getOffset()) + ""; }
    protected final int getErrorIndex() { return m_index; }
    
    protected String getDefaultLocaleMsg(IString str)
    {
        LandavioServices sv = LandavioServices.getLandavioServices();
        return sv.getLocalizer().getMsg(str).str;
    }
    
    /**
     * These overloads pack their string arguments into an array and delegate to the Object[]
     * version.
     */
    protected String getDefaultLocaleMsg(IString str, String arg1)
    {
        Object[] objs = {arg1};
        return getDefaultLocaleMsg(str, objs);
    }
    
    protected String getDefaultLocaleMsg(IString str, String arg1, String arg2)
    {
        Object[] objs = {arg1, arg2};
        return getDefaultLocaleMsg(str, objs);
    }
    
    protected String getDefaultLocaleMsg(IString str, String arg1, String arg2, String arg3)
    {
        Object[] objs = {arg1, arg2, arg3};
        return getDefaultLocaleMsg(str, objs);
    }
    
    protected String getDefaultLocaleMsg(IString str, Object[] objs)
    {
        LandavioServices sv = LandavioServices.getLandavioServices();
        return sv.getLocalizer().getMsg(str, objs).str;
    }
}
