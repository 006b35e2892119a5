package landavio.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import landavio.test.ChildJVM;

import org.junit.Test;

/**
 * Actmon on the actmon stand-in library: its main loads the library and installs the hook (its
 * six 10-second rounds are cut short here), and the hook's calls answer.
**/
public class ActmonTest
{
    @Test
    public void mainRunsOnTheHookAndHookAnswers() throws Exception
    {
        ChildJVM main = new ChildJVM(new File("."), false, new String[] {"landavio.presence.Actmon"});
        try
        {
            // a missing library or hook fails at once; a working one sleeps before its first round
            assertFalse(main.waitForOutput("Exception", 1500));
            assertFalse(main.waitForOutput("Error", 1));
        }
        finally
        {
            main.destroy();
        }
        assertEquals("", main.getOutput());

        Actmon hook = new Actmon();
        assertTrue(hook.setActMonHook(true));
        hook.actMonHasKeyboardBeenPressed();
        hook.actMonHasMouseMoved();
        assertTrue(hook.setActMonHook(false));
        // with the hook removed no activity is reported
        assertFalse(hook.actMonHasKeyboardBeenPressed());
        assertFalse(hook.actMonHasMouseMoved());
    }
}
