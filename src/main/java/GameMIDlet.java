import javax.microedition.midlet.MIDlet;

/**
Starts the game: the canvas, the sprite sheets, then the game scene between
the opening and closing transitions, until the player quits.
*/

public final class GameMIDlet extends MIDlet implements Runnable
{
	/// The game's thread, started by the first startApp().
	private Thread thread;
	
	public final void startApp()
	{
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();
			return;
		}
		
		GameScreen.start(this);
	}
	
	public final void pauseApp()
	{
		GameScreen.pauseGame();
	}
	
	public final void destroyApp(boolean unconditional)
	{
	}
	
	public final void run()
	{
		try
		{
			GameScreen.start(this);
			GameScreen.loadResources(0);
			
			Atlas atlas = new Atlas();
			
			GameScreen.openTransition(0, 0xFFFFFF);
			GameScreen.runScene(atlas, 40, 1, 0);
			GameScreen.closeTransition(true, 0, 0xFFFFFF);
		}
		catch (Exception e)
		{
			GameScreen.lastException = e;
			GameScreen.showError(e.toString());
		}
		
		notifyDestroyed();
	}
}
