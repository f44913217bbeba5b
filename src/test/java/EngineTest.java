/*
 * Drives GameScreen from the test thread while Phone.HOLD keeps the game's thread waiting,
 * checking input masks, debug keys, the progress bar, slot icons, transitions, the view and the
 * drawing helpers. Phone.frames lets GameScreen handle input and animate for some frames, and
 * Phone.pixel repaints the canvas to read one colour.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class EngineTest
{
	/**
	 * Each test runs inside the rule's block synchronized on the canvas, so the game thread does
	 * not change this state between calls.
	 */
	@Rule
	public TestRule hold = Phone.HOLD;
	
	@Test
	public void keysBecomeMasksAndDropAfterRelease()
	{
		// Key code and expected mask: -7 gives 1024, the mask Atlas.update ends the game on, and
		// -5 gives 256, one of its drop masks.
		int[][] keys = {{48, 1048576}, {57, 536870912}, {-6, 512}, {-7, 1024}, {-1, 2}, {-2, 64}, {-3, 4}, {-4, 32}, {-5, 256}, {42, 131072}, {35, 65536}};
		
		for (int[] key : keys)
		{
			GameScreen.canvas.keyPressed(key[0]);
			assertEquals(key[1], Phone.frames(1).pressed);
			// A second frame sees the key still held but not pressed, so a press counts for one
			// frame only.
			assertEquals(key[1], Phone.frames(1).held);
			assertEquals(0, Phone.scene.pressed);
			GameScreen.canvas.keyReleased(key[0]);
			assertEquals(0, Phone.frames(2).held);
		}
	}
	
	@Test
	public void touchKeypadFollowsTheScreenWidth()
	{
		// Screen width, touch x and y, then the expected mask; the zones follow gameWidth.
		int[][] touches = {{240, 10, 10, 512}, {240, 200, 60, 33554432}, {360, 100, 30, 2097152}, {480, 400, 50, 1024}};
		
		for (int[] touch : touches)
		{
			GameScreen.gameWidth = touch[0];
			GameScreen.canvas.pointerPressed(touch[1], touch[2]);
			assertEquals(touch[3], Phone.frames(1).pressed);
			GameScreen.canvas.pointerReleased(touch[1], touch[2]);
			assertEquals(0, Phone.frames(2).held);
		}
		
		GameScreen.gameWidth = 240;
	}
	
	@Test
	public void keyCaptureAndDebugOverlay()
	{
		GameScreen.beginKeyCapture();
		// With capture on, the key code goes to capturedKey and no mask reaches the frame.
		GameScreen.canvas.keyPressed(53);
		assertEquals(53, GameScreen.capturedKey);
		assertEquals(0, Phone.frames(1).pressed);
		
		// Key 42 toggles the overlay only once debugAllowed is set.
		GameScreen.canvas.keyPressed(42);
		Phone.frames(1);
		assertFalse(GameScreen.showDebug);
		GameScreen.debugAllowed = true;
		GameScreen.canvas.keyPressed(42);
		Phone.frames(1);
		assertTrue(GameScreen.showDebug);
		GameScreen.canvas.keyPressed(49);
		assertEquals(0, Phone.frames(1).pressed);
		GameScreen.canvas.keyPressed(42);
		Phone.frames(1);
		assertFalse(GameScreen.showDebug);
	}
	
	@Test
	public void progressBarFillsInWholeFrames()
	{
		GameObject game = GameScreen.currentScene;
		
		GameScreen.currentScene = Phone.scene;
		// Expected here: 156 from startProgress, 0xC0C0C0 at 40,162 and the empty fill 0x515151 at
		// 49,165.
		assertEquals(156, GameScreen.startProgress());
		assertEquals(0xC0C0C0, Phone.pixel(40, 162));
		assertEquals(0x515151, Phone.pixel(49, 165));
		
		// 78, half of 156, fills up to x 49 but not 144; notifyScene with 100 then reaches 144.
		GameScreen.advanceProgress(78);
		assertNotEquals(0x515151, Phone.pixel(49, 165));
		assertEquals(0x515151, Phone.pixel(144, 165));
		GameScreen.notifyScene(0, 0, 100);
		assertNotEquals(0x515151, Phone.pixel(144, 165));
		
		try
		{
			GameScreen.advanceProgress(-1);
			fail();
		}
		catch (IllegalArgumentException e)
		{
		}
		
		GameScreen.finishProgress(true);
		GameScreen.currentScene = game;
		Phone.frames(1);
		assertEquals(0, Phone.pixel(49, 165));
	}
	
	@Test
	public void slotsSlideIconsInAndOut()
	{
		GameScreen.clearSlots();
		// The red icon that Atlas also shows slides in and rests at 230,310 after ten frames.
		GameScreen.setSlot(1, 0);
		Phone.frames(10);
		assertEquals(0xC82828, Phone.pixel(230, 310));
		// A new value slides the old icon down, then shows the orange one at 220,314.
		GameScreen.setSlot(1, -21);
		Phone.frames(3);
		assertEquals(0xC82828, Phone.pixel(230, 315));
		Phone.frames(15);
		assertEquals(0xF08C1E, Phone.pixel(220, 314));
		assertEquals(0, Phone.pixel(230, 310));
		
		GameScreen.clearSlots();
		Phone.frames(1);
		assertEquals(0, Phone.pixel(220, 314));
	}
	
	@Test
	public void transitionsUncoverAndCoverTheScreen()
	{
		GameScreen.openTransition(0, 0xFFFFFF);
		Phone.frames(1);
		assertEquals(0xFFFFFF, Phone.pixel(120, 5));
		Phone.frames(9);
		int blend = Phone.pixel(5, 5);
		assertTrue(blend > 0 && blend < 0xFFFFFF);
		Phone.frames(10);
		assertFalse(GameScreen.isTransitionRunning());
		assertEquals(0, Phone.pixel(5, 5));
		
		GameScreen.closeTransition(true, 0x0000FF, 0xFFFFFF);
		assertEquals(0x0000FF, Phone.pixel(5, 5));
		assertEquals(0x0000FF, Phone.pixel(235, 315));
	}
	
	@Test
	public void viewKeepsToTheBoundsAndFollowsTheCamera()
	{
		GameObject area = new GameObject();
		GameObject target = new GameObject();
		
		GameObject.width = GameObject.toFixed(480);
		GameObject.height = GameObject.toFixed(640);
		// The 480 by 640 area is 240 by 320 larger than the screen: flags 1|2 put the view
		// halfway, 8|0x20 at the far end.
		GameScreen.setBounds(area, 1 | 2);
		assertEquals(GameObject.toFixed(120), GameScreen.viewX);
		assertEquals(GameObject.toFixed(160), GameScreen.viewY);
		GameScreen.setBounds(area, 8 | 0x20);
		assertEquals(GameObject.toFixed(240), GameScreen.viewX);
		assertEquals(GameObject.toFixed(320), GameScreen.viewY);
		GameScreen.scrollView(GameObject.toFixed(-1000), GameObject.toFixed(50), true);
		assertEquals(0, GameScreen.viewX);
		assertEquals(GameObject.toFixed(320), GameScreen.viewY);
		
		target.x = GameObject.toFixed(400);
		target.y = GameObject.toFixed(100);
		GameScreen.cameraTarget = target;
		// After forty frames the view following the target at 400,100 has reached the right bound
		// and y 0.
		Phone.frames(40);
		assertEquals(GameScreen.boundsRight, GameScreen.viewRight);
		assertEquals(0, GameScreen.viewY);
		GameScreen.cameraTarget = null;
		GameScreen.setBounds(null, 17);
	}
	
	@Test
	public void drawingHelpers()
	{
		Image image = Image.createImage(60, 60);
		Graphics g = image.getGraphics();
		
		GameScreen.setClip(g, 0, 0, 60, 60);
		// Each push intersects the current clip, so 100 wide at x 10 becomes 50 and a box outside
		// leaves 0; each restore goes back one push.
		GameScreen.pushClip(g, 10, 10, 100, 20);
		assertArrayEquals(new int[]{10, 10, 50, 20}, new int[]{GameScreen.clipX, GameScreen.clipY, GameScreen.clipW, GameScreen.clipH});
		GameScreen.pushClip(g, 0, 40, 5, 5);
		assertEquals(0, GameScreen.clipW);
		GameScreen.restoreClip(g, true);
		assertEquals(50, g.getClipWidth());
		GameScreen.restoreClip(g, true);
		assertEquals(60, GameScreen.clipW);
		
		g.setColor(0);
		g.fillRect(0, 0, 60, 60);
		GameScreen.drawFrame(g, 0, 0, 20, 20, 2, 0x00FF00, 0xFF0000);
		g.setColor(0xFFFFFF);
		GameScreen.drawTriangle(g, 0, 30, 0, 5);
		GameScreen.drawArrows(g, 30, 30, 10, 10, false, false, false);
		
		int[] rgb = new int[60 * 60];
		// Triples of x, y and colour on the frame, triangle and arrows; the mask drops the alpha
		// that getRGB returns.
		int[] expected = {10, 1, 0xFF0000, 10, 10, 0x00FF00, 0, 0, 0, 30, 4, 0xFFFFFF, 34, 4, 0xFFFFFF, 34, 1, 0, 26, 35, 0xFFFFFF, 44, 35, 0xFFFFFF, 35, 35, 0};
		
		image.getRGB(rgb, 0, 60, 0, 0, 60, 60);
		
		for (int index = 0; index < expected.length; index += 3)
		{
			assertEquals("at " + expected[index] + ", " + expected[index + 1], expected[index + 2], rgb[expected[index] + expected[index + 1] * 60] & 0xFFFFFF);
		}
	}
}
