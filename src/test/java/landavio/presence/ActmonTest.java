package landavio.presence;

import static org.junit.Assert.assertTrue;

import java.io.File;

import landavio.test.ChildJVM;

import org.junit.Test;

/**
 * Actmon's main on the actmon stand-in library: it installs the hook and, after its first
 * 10-second sleep, reports the first round's activity (its other five rounds are cut short here).
**/
public class ActmonTest
{
    @Test
    public void mainReportsItsFirstRound() throws Exception
    {
        ChildJVM main = new ChildJVM(new File("."), false, new String[] {"landavio.presence.Actmon"});
        try
        {
            assertTrue(main.getOutput(), main.waitForOutput("try 0", 15000));
            Thread.sleep(500);
        }
        finally
        {
            main.destroy();
        }
        String round = main.getOutput().trim();
        assertTrue(round, round.matches("try 0\\s+(no activity|keyboard has been pressed(\\s+mouse has moved)?|mouse has moved)"));
    }
}
