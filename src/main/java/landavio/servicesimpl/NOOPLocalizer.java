/*
 * Localizer for the JVM default locale that holds no messages: every lookup returns
 * Localizer.UNAVAILABLE_LSTR and isMsgAvailable is always false.
 */
package landavio.servicesimpl;

import java.util.Locale;

import landavio.IString;
import landavio.LString;
import landavio.Localizer;

public class NOOPLocalizer implements Localizer {
    public Locale getLocale() {return Locale.getDefault();}
    public LString getMsg(IString key) {return Localizer.UNAVAILABLE_LSTR;}
    public boolean isMsgAvailable(IString key) {return false;}
    public LString getMsg(IString key, Object[] args) {return Localizer.UNAVAILABLE_LSTR;}
 }
