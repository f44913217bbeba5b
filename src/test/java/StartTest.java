/*
 * Starts the game and checks its canvas, screen size, sheets and first frames, then parses a sheet
 * index given as a string.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startsTheGameScene() throws Exception
	{
		Atlas atlas = Phone.start();
		
		assertSame(GameScreen.canvas, Display.getDisplay(GameScreen.midlet).getCurrent());
		assertEquals(240, GameScreen.gameWidth);
		assertEquals(320, GameScreen.gameHeight);
		assertEquals(22, GameScreen.mainSprites.frameCount);
		assertEquals(4, GameScreen.arrowSprites.frameCount);
		assertEquals(2, GameScreen.extraSprites.frameCount);
		assertEquals(3, Assets.progressSprites.frameCount);
		assertSame(atlas, GameObject.activeGame);
		
		Phone.waitFor(() -> !GameScreen.isTransitionRunning());
		int frames = GameScreen.frameCount;
		Phone.waitFrames(5);
		assertTrue(GameScreen.frameCount > frames);
		assertEquals(0xC82828, Phone.pixel(230, 310));
	}
	
	@Test
	public void sheetFramesAreNumberedFromOneRowByRow() throws Exception
	{
		Phone.start();
		
		// The blank line has no space and is skipped; trim removes the carriage return of the last
		// line.
		ResourceLoader loader = ResourceLoader.load("/all", new ByteArrayInputStream("/main.png 12 11\n\n/bar.png 12 4\r\n".getBytes()), true, 0);
		SpriteSheet main = loader.getSprites(0);
		
		assertEquals(44, main.frameCount);
		assertArrayEquals(new short[]{0, 0, 12, 11}, main.getFrame(1));
		// Frame 4 ends the first row at x 36 and frame 5 starts the next at y 11, so four frames
		// fit a row.
		assertArrayEquals(new short[]{36, 0, 12, 11}, main.getFrame(4));
		assertArrayEquals(new short[]{0, 11, 12, 11}, main.getFrame(5));
		assertEquals(6, loader.getSprites(1).frameCount);
		
		try
		{
			// A missing resource with no stream gives IOException.
			ResourceLoader.load("/none", null, false, 0);
			fail();
		}
		catch (IOException e)
		{
		}
	}
}
