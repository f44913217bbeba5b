/*
 * Presses the right soft key (-7) and checks that the MIDlet is destroyed, flags 1 and 2 are set
 * on the scene, no scene is left and the red slot icon is gone.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest
{
	@Test
	public void rightSoftKeyEndsTheGame() throws Exception
	{
		Atlas atlas = Phone.start();
		
		Phone.waitFor(() -> !GameScreen.isTransitionRunning());
		assertEquals(0xC82828, Phone.pixel(230, 310));
		GameScreen.canvas.keyPressed(-7);
		Phone.waitFor(() -> MIDletBridge.getMIDletContext(GameScreen.midlet) == null);
		assertTrue(atlas.checkFlag(3));
		assertNull(GameScreen.currentScene);
		assertEquals(0, Phone.pixel(230, 310));
	}
}
