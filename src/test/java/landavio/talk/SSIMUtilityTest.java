/*
 * Checks three SSIMUtility jobs against the stored preferences: the "custom" skin's look and feel
 * and colours, loading the shipped default prefs, and formatting a duration. Tests share
 * SSIM_Prefs.m_prefs, so each calls SSIM_Prefs.setPreferences first.
 */
package landavio.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.prefs.Preferences;

import javax.swing.UIManager;

import org.junit.Test;

public class SSIMUtilityTest
{
    @Test
    public void customSkinTakesItsDefaultAndStoredColours() throws Exception
    {
        SSIM_Prefs.setPreferences();
        Preferences custom = SSIM_Prefs.m_prefs.node("customskin");
        // Clearing drops colours stored by earlier runs, so only the two keys put below override
        // the skin's defaults.
        custom.clear();
        custom.put("rollover", "1,2,3");
        // The spaces after the commas check that "4, 5, 6" parses as well as "1,2,3".
        custom.put("highlight", "4, 5, 6");
        try {
            SSIMUtility.setLnF("custom", "Dialog", 12);

            assertEquals("Alloy", UIManager.getLookAndFeel().getID());
            // the default selection colour is written with spaces: "112, 142, 148"
            assertEquals(new Color(112, 142, 148), UIManager.getColor("List.selectionBackground"));
            assertEquals(new Color(1, 2, 3), UIManager.getColor("MenuItem.selectionBackground"));
            assertEquals(new Color(4, 5, 6), UIManager.getColor("controlHighlight"));
        }
        finally {
            // Removing the node in finally keeps these colours out of later tests even when an
            // assertion fails.
            custom.removeNode();
        }
    }

    @Test
    public void importPrefsLoadsTheShippedDefaults() throws Exception
    {
        SSIM_Prefs.setPreferences();
        // Without both keys the asserts below can only pass on values that importPrefs writes, not
        // on values left from before.
        SSIM_Prefs.m_prefs.remove("common.version");
        SSIM_Prefs.m_prefs.remove("user.skin");

        assertTrue(SSIMUtility.importPrefs());
        assertEquals("1.4.4", SSIM_Prefs.m_prefs.get("common.version", null));
        assertEquals("glass", SSIM_Prefs.m_prefs.get("user.skin", null));
    }

    @Test
    public void formatTimeKeepsWholeDaysInTheHours()
    {
        // 1 day, 2 hours and 5 minutes
        long t = ((24 + 2) * 60 + 5) * 60 * 1000L;

        // Whole days fold into the hours: 1 day plus 2 h gives 26 h, shown as "26h 5m" with 1 and
        // "26:05" with 0.
        assertEquals("26h 5m", SSIMUtility.formatTime(t, 1));
        assertEquals("26:05", SSIMUtility.formatTime(t, 0));
    }
}
