package landavio.talk;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Plays the client's WAV sounds. A path such as "sounds/active.wav" is a class-path name
 * resolved against this package, so the files sit in landavio/talk/sounds/.
 */
public class SoundPlayer
{
	private static SoundPlayer s_instance;

	private SoundPlayer()
	{
	}

	public static synchronized SoundPlayer getInstance()
	{
		if (s_instance == null)
			s_instance = new SoundPlayer();
		return s_instance;
	}

	/**
	 * Starts the clip and returns while it plays; the clip is closed when it stops.
	 * Throws when the sound is missing, cannot be read, or no audio line is free.
	 */
	public void play(String path)
		throws IOException, UnsupportedAudioFileException, LineUnavailableException
	{
		URL url = (path == null) ? null : SoundPlayer.class.getResource(path);
		if (url == null)
			throw new FileNotFoundException("No sound " + path);

		AudioInputStream in = AudioSystem.getAudioInputStream(url);
		final Clip clip;
		try
		{
			clip = AudioSystem.getClip();
			clip.open(in);
		}
		catch (IllegalArgumentException e)
		{
			// No mixer on this host supports a clip.
			throw (LineUnavailableException) new LineUnavailableException(e.getMessage()).initCause(e);
		}
		finally
		{
			in.close();
		}
		clip.addLineListener(new LineListener()
		{
			public void update(LineEvent e)
			{
				if (e.getType() == LineEvent.Type.STOP)
					clip.close();
			}
		});
		clip.start();
	}
}
