/*
 * Replaces the puff effect slot with an object whose render throws, then waits for the failed
 * paint to bring up an Alert.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class ErrorTest
{
	@Test
	public void failureInPaintShowsAnAlert() throws Exception
	{
		Phone.start();
		Atlas.particles[Atlas.puffSlot] = new GameObject()
		{
			public void render(Graphics g)
			{
				throw new IllegalStateException("broken");
			}
		};
		Phone.waitFor(() -> Display.getDisplay(GameScreen.midlet).getCurrent() instanceof Alert);
	}
}
