import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
Plays the sounds /ID.mid one at a time, fading them out on request.
The game ships no sounds yet.
*/

public final class SoundPlayer
{
	/// The sound being played, or null.
	private static Player player;
	
	/// Its volume, 0 to 100, and the change at each update().
	private static int volume;
	private static int fadeStep;
	
	/// The sound to follow the playing one: -1 for none.
	private static int nextSound = -1;
	
	public static final void pause()
	{
		try
		{
			if (player != null)
			{
				player.stop();
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/// Changes the volume by step at each update; at 0 the sound ends.
	public static final void fade(int step)
	{
		fadeStep = step;
	}
	
	/// Plays a sound (-1: none), at once, or in mode 2 after the playing one.
	public static final void play(int id, int mode)
	{
		nextSound = id;
		
		if ((mode != 2) || !isPlaying())
		{
			playNext();
		}
	}
	
	public static final boolean isPlaying()
	{
		return (player != null) && (player.getState() == Player.STARTED);
	}
	
	/// Fades the playing sound; once it has ended, plays the next one.
	public static final void update()
	{
		if (isPlaying() && (fadeStep != 0))
		{
			volume += fadeStep;
			
			VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
			
			if (control != null)
			{
				control.setLevel((volume < 0)? 0 : volume);
			}
			
			if (volume <= 0)
			{
				playNext();
			}
		}
		else if (!isPlaying() && (nextSound >= 0))
		{
			playNext();
		}
	}
	
	private static void playNext()
	{
		if (player != null)
		{
			player.close();
			player = null;
		}
		
		volume = 100;
		fadeStep = 0;
		
		try
		{
			if (nextSound >= 0)
			{
				player = Manager.createPlayer(SoundPlayer.class.getResourceAsStream("/" + nextSound + ".mid"), "audio/midi");
				player.start();
			}
		}
		catch (Exception e)
		{
			player = null;
		}
		
		nextSound = -1;
	}
}
