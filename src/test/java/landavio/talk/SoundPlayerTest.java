package landavio.talk;

import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class SoundPlayerTest
{
    /** ChatFrame falls back to sounds/active.wav only when play throws. */
    @Test
    public void aMissingOrUnnamedClipThrows() throws Exception
    {
        try {
            SoundPlayer.getInstance().play("sounds/no_such_sound.wav");
            fail("played a missing clip");
        }
        catch (IOException expected) {
        }
        try {
            SoundPlayer.getInstance().play(null); // SSIMUtility.getSound of an unknown key
            fail("played a null path");
        }
        catch (IOException expected) {
        }
    }
}
