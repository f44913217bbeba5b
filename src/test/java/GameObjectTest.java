/*
 * Checks GameObject's flag and number helpers without starting the game.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameObjectTest
{
	@Test
	public void flagTests()
	{
		GameObject scene = new GameObject();
		
		// checkFlag needs every bit of the mask set, checkAnyFlag one; testFlags(16, 1) holds
		// while 16 is set and 1 clear.
		scene.setFlag(16 | 32, true);
		assertTrue(scene.checkFlag(16 | 32));
		assertFalse(scene.checkFlag(1 | 16));
		assertTrue(scene.checkAnyFlag(1 | 16));
		assertTrue(scene.testFlags(16, 1));
		scene.setFlag(1, true);
		assertFalse(scene.testFlags(16, 1));
	}
	
	@Test
	public void numberHelpers()
	{
		boolean[] seen = new boolean[4];
		
		for (int draw = 0; draw < 200; draw++)
		{
			// 200 draws should hit 1, 2 and 3 and never 0: both bounds are included.
			seen[GameObject.random(1, 3)] = true;
		}
		
		assertArrayEquals(new boolean[]{false, true, true, true}, seen);
		assertEquals(0, GameObject.easeInOut(0));
		assertEquals(256, GameObject.easeInOut(256));
		assertTrue(GameObject.easeInOut(64) < 64 && GameObject.easeInOut(192) > 192);
		assertEquals(0, GameObject.easeOut(0));
		assertEquals(256, GameObject.easeOut(256));
		assertTrue(GameObject.easeOut(64) > 64);
		assertEquals(0x102030, GameObject.blendColor(0x102030, 0xFFFFFF, 0));
		assertEquals(0xFFFFFF, GameObject.blendColor(0x102030, 0xFFFFFF, 256));
		assertEquals(0x7F7F7F, GameObject.blendColor(0, 0xFFFFFF, 128));
		assertTrue(GameObject.intersects(0, 0, 10, 10, 9, 9, 20, 20));
		// Right and bottom edges are exclusive, so boxes meeting at x 10 do not overlap.
		assertFalse(GameObject.intersects(0, 0, 10, 10, 10, 0, 20, 10));
	}
}
