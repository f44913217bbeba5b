import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.microemu.app.Headless;

/** Runs the game headless in MicroEmulator on a 240 x 320 screen, once a JVM, and drives it. */
final class Phone
{
	/** A scene that runs for a number of frames and keeps the keys of the last one. */
	static final class Scene extends GameObject
	{
		int frames;
		int pressed;
		int held;
		
		public void update()
		{
			// When the count runs out, the scene sets flag 1 and stops reading keys, so pressed
			// and held keep the values of the last counted frame.
			if (--frames < 0)
			{
				setFlag(1, true);
				return;
			}
			
			pressed = GameScreen.getPressed();
			held = GameScreen.getHeld();
		}
	}
	
	static final Scene scene = new Scene();
	
	/** Starts the MIDlet and waits until its game scene runs. */
	static Atlas start() throws Exception
	{
		// The emulator is started once per JVM; later calls reuse the running game.
		if (GameScreen.canvas == null)
		{
			Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "GameMIDlet"});
		}
		
		waitFor(() -> GameScreen.currentScene instanceof Atlas);
		return (Atlas)GameScreen.currentScene;
	}
	
	/** Holds the game's thread at its next frame (in updateKeys) while a test drives GameScreen. */
	static final TestRule HOLD = (test, description) -> new Statement()
	{
		public void evaluate() throws Throwable
		{
			start();
			waitFor(() -> !GameScreen.isTransitionRunning());
			
			// Holding the canvas lock keeps the game thread from starting its next frame for the
			// whole test.
			synchronized (GameScreen.canvas)
			{
				Thread.sleep(200);
				// Keys left from earlier tests would otherwise show up in the first frame.
				GameScreen.clearKeys();
				scene.setFlag(32, true);
				test.evaluate();
			}
		}
	};
	
	/** Runs the test scene for some frames (at most a second). */
	static Scene frames(int count)
	{
		scene.frames = count;
		GameScreen.runScene(scene, 0, 1, 1000);
		return scene;
	}
	
	/** Presses and releases a key in the running game. */
	static void press(int key) throws Exception
	{
		GameScreen.canvas.keyPressed(key);
		// Two frames on each side let the game see both the press and the release.
		waitFrames(2);
		GameScreen.canvas.keyReleased(key);
		waitFrames(2);
	}
	
	static void waitFrames(int count) throws Exception
	{
		int end = GameScreen.frameCount + count;
		
		waitFor(() -> GameScreen.frameCount >= end);
	}
	
	static void waitFor(BooleanSupplier condition) throws Exception
	{
		// Polls every 5 ms and fails after 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5))
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
		}
	}
	
	/** The colour of a pixel on the screen. */
	static int pixel(int x, int y)
	{
		// Paints a fresh frame into an image on every call, so the colour reflects the state now,
		// not the last frame shown.
		Image image = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
		int[] rgb = new int[1];
		
		GameScreen.canvas.paint(image.getGraphics());
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
