/*
 * Plays the running game through key presses, aiming and dropping single cells until a bottom row
 * fills, then hides and shows the canvas to check pausing.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PlayTest
{
	/** Makes the next piece a single cell, and lets the game aim it. */
	static void nextSingle() throws Exception
	{
		Atlas.pieceIndex = 0;
		Phone.waitFrames(2);
	}
	
	@Test
	public void dropsPiecesWhereTheOutlineShows() throws Exception
	{
		Atlas atlas = Phone.start();
		TerrainMap terrain = atlas.terrain;
		// Index in cells of the bottom row's first cell, as cells run row by row.
		int bottom = (terrain.height - 1) * terrain.width;
		
		Phone.waitFor(() -> !GameScreen.isTransitionRunning());
		nextSingle();
		// The cursor starts at column 15 of the 30; -3 moves it one column left.
		Phone.press(-3);
		assertEquals(14 * 64 + 32, atlas.cursor.x);
		assertTrue(Atlas.showOutline);
		assertEquals(14, terrain.anchorColumn);
		assertEquals(terrain.height - 1, terrain.anchorRow);
		Phone.press(-5);
		assertEquals(0x80001, terrain.cells[bottom + 14]);
		
		// With these blocks, the cell dropped at column 15 completes the bottom row, counted as
		// one row.
		for (int column : new int[]{0, 3, 6, 9, 16, 19, 22, 25})
		{
			terrain.placeBlock(column, terrain.height - 1, 3, 2);
		}
		
		terrain.placeBlock(12, terrain.height - 1, 2, 2);
		terrain.placeBlock(28, terrain.height - 1, 2, 2);
		nextSingle();
		// 54 moves the cursor right to column 15 and 53 drops.
		Phone.press(54);
		Phone.press(53);
		assertNotEquals(0, terrain.cells[bottom + 15]);
		assertEquals(1, Atlas.pieceCounts[2]);
		assertTrue(((Particle)Atlas.particles[Atlas.pieceSlot]).count > 0);
		
		nextSingle();
		// The next single stacks above at column 15; the counts read 3 pieces, 3 lines, 1 row.
		Phone.press(-5);
		assertNotEquals(0, terrain.cells[bottom - terrain.width + 15]);
		assertArrayEquals(new int[]{3, 3, 1}, Atlas.pieceCounts);
	}
	
	@Test
	public void hidingTheCanvasPausesTheGame() throws Exception
	{
		Atlas atlas = Phone.start();
		Display display = Display.getDisplay(GameScreen.midlet);
		
		GameScreen.pauseEnabled = true;
		// With pauseEnabled, pauseApp sets flag 524288 on the scene.
		MIDletBridge.getMIDletAccess(GameScreen.midlet).pauseApp();
		assertTrue(atlas.checkFlag(524288));
		atlas.toggleFlags(1024, 524288);
		display.setCurrent(new Form("call"));
		Phone.waitFor(() -> display.getCurrent() != GameScreen.canvas);
		Thread.sleep(100);
		
		int frames = GameScreen.frameCount;
		
		// While another screen shows, no frames run.
		Thread.sleep(200);
		assertEquals(frames, GameScreen.frameCount);
		assertFalse(atlas.checkFlag(524288));
		GameScreen.canvas.keyPressed(49);
		MIDletBridge.getMIDletAccess(GameScreen.midlet).startApp();
		Phone.waitFor(() -> display.getCurrent() == GameScreen.canvas);
		// A key pressed while hidden is not held once the canvas returns.
		assertEquals(0, GameScreen.getHeld());
		Phone.waitFrames(3);
	}
}
