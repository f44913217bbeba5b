/*
 * Tests for a block grid: blocks falling and tall piles collapsing, bodies and debris colliding
 * with filled cells, rules for placing, removing, carving and spawning blocks, and particle
 * lifetime. Each terrain test builds a fresh map through the helper, which also resets the static
 * particle slots and effect count in Atlas, so counts read after an update belong to that test
 * alone.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TerrainTest
{
	/** A terrain of the given cells with its top left corner at 0, 0, and empty effect slots. */
	static TerrainMap terrain(int width, int height)
	{
		TerrainMap terrain = new TerrainMap();
		
		// Four particle slots are installed so the slot indices the map uses have a particle to
		// count into.
		Atlas.particles = new GameObject[]{new Particle(0), new Particle(0), new Particle(0), new Particle(0)};
		Atlas.effectCount = 0;
		terrain.resize(width, height);
		terrain.x = width * 32;
		terrain.y = height * 64;
		terrain.active = true;
		return terrain;
	}
	
	static int particles(int slot)
	{
		return ((Particle)Atlas.particles[slot]).count;
	}
	
	@Test
	public void blocksFallAndHighPilesCollapse()
	{
		TerrainMap terrain = terrain(10, 20);
		
		terrain.placeBlock(3, 5, 2, 1);
		terrain.update();
		// Cells are indexed as row times width plus column, so index 63 is column 3, row 6: one
		// update moves the block one row down from row 5.
		assertEquals(0x80012, terrain.cells[63] & 0x800ff);
		assertEquals(0, terrain.cells[53]);
		
		// The block then stays in row 6 for three updates and drops on the fourth, so a fall does
		// not advance every update.
		for (int frame = 0; frame < 3; frame++)
		{
			terrain.update();
		}
		
		assertNotEquals(0, terrain.cells[63]);
		terrain.update();
		assertEquals(0, terrain.cells[63]);
		assertNotEquals(0, terrain.cells[73]);
		
		terrain = terrain(10, 20);
		
		// An eleven-cell column, rows 9 to 19; its first update empties the bottom cell and starts
		// one effect with one shard and two chunk particles.
		for (int row = 9; row < 20; row++)
		{
			terrain.placeBlock(0, row, 1, 0);
		}
		
		terrain.update();
		assertEquals(1, Atlas.effectCount);
		assertEquals(0, terrain.cells[190]);
		assertEquals(1, particles(Atlas.shardSlot));
		assertEquals(2, particles(Atlas.chunkSlot));
		for (int frame = 0; frame < 5; frame++)
		{
			terrain.update();
		}
		
		assertNotEquals(0, terrain.cells[190]);
		assertEquals(0, terrain.cells[100]);
	}
	
	@Test
	public void bodiesBounceOffCellsAndDebrisScatters()
	{
		TerrainMap terrain = terrain(10, 10);
		Body body = new Body();
		Debris debris = new Debris();
		
		// Judging by these positions, cells are 64 units square, so this block's top edge is at y
		// 320 and 300 plus 40 is pushed back to 319.
		terrain.placeBlock(4, 5, 1, 0);
		body.x = 288;
		body.y = 300;
		body.velY = 40;
		body.update();
		assertTrue(terrain.collideWith(body));
		assertEquals(319, body.y);
		assertEquals(0, body.velY);
		assertTrue(body.grounded);
		
		// 250 plus 10 crosses the left edge at 256; bounce 256 reverses the full speed.
		body.x = 250;
		body.y = 350;
		body.velX = 10;
		body.velY = 0;
		body.bounce = 256;
		body.update();
		assertTrue(terrain.collideWith(body));
		assertEquals(255, body.x);
		assertEquals(-10, body.velX);
		
		// Debris is not clamped to the edge: it returns to y 325 with its vertical speed reversed.
		debris.x = 288;
		debris.y = 325;
		debris.velY = 5;
		debris.update();
		assertTrue(terrain.collideWith(debris));
		assertEquals(-5, debris.velY);
		assertEquals(325, debris.y);
		
		body.x = 100;
		body.y = 100;
		body.update();
		assertFalse(terrain.collideWith(body));
		
		// Diagonal moves: the face that the path crosses first is the one hit.
		terrain.placeBlock(7, 2, 1, 0);
		// The block spans x 448 to 511 and y 128 to 191; the path reaches x 448 while y is still
		// inside, so only x is pushed back.
		body.x = 442;
		body.y = 172;
		body.velX = 10;
		body.velY = 25;
		body.update();
		assertTrue(terrain.collideWith(body));
		assertEquals(447, body.x);
		assertEquals(197, body.y);
		
		terrain.placeBlock(2, 8, 1, 0);
		// Here y reaches 512 first with x still at 131, inside the block, so y is pushed to 511
		// and x moves on to 125.
		body.x = 135;
		body.y = 508;
		body.velX = -10;
		body.velY = 10;
		body.update();
		assertTrue(terrain.collideWith(body));
		assertEquals(125, body.x);
		assertEquals(511, body.y);
		
		// Falling in from above the top row, past a filled cell.
		terrain.placeBlock(2, 0, 1, 0);
		body.x = 135;
		body.y = -60;
		body.velY = 64;
		body.update();
		assertFalse(terrain.collideWith(body));
	}
	
	@Test
	public void blocksArePlacedRemovedCarvedAndSpawned()
	{
		TerrainMap terrain = terrain(10, 10);
		Body body = new Body();
		
		// These fail: the block is four wide, or it runs past column 9, or row 10 is off the map,
		// or it lands on cells 52 to 54.
		assertFalse(terrain.placeBlock(0, 0, 4, 0));
		assertFalse(terrain.placeBlock(8, 0, 3, 0));
		assertFalse(terrain.placeBlock(0, 10, 1, 0));
		assertTrue(terrain.placeBlock(2, 5, 3, 1));
		assertFalse(terrain.placeBlock(4, 5, 1, 0));
		// Removing by any of its cells clears the whole three-cell block.
		terrain.removeBlock(4, 5);
		assertEquals(0, terrain.cells[52] | terrain.cells[53] | terrain.cells[54]);
		
		terrain.placeBlock(0, 9, 3, 0);
		terrain.placeBlock(3, 9, 3, 0);
		body.setBounds(160, 608, 64, 64, true);
		terrain.carveCrater(body, 2);
		assertEquals(0, terrain.cells[90] | terrain.cells[91] | terrain.cells[92]);
		assertEquals(0x80003, terrain.cells[93]);
		
		// Debris fills rows 8 and 9 under columns 0 to 2 and emits twelve puff particles.
		body.y = 480;
		assertTrue(terrain.spawnDebris(body));
		
		for (int column = 0; column < 3; column++)
		{
			assertEquals(0x80071, terrain.cells[90 + column]);
			assertEquals(0x80071, terrain.cells[80 + column]);
			assertEquals(0, terrain.cells[70 + column]);
		}
		
		assertEquals(0, terrain.cells[83]);
		assertEquals(12, particles(Atlas.puffSlot));
	}
	
	@Test
	public void particlesFallUntilTheyLeaveTheGameArea()
	{
		Particle particle = new Particle(0);
		
		// The game bounds are static and must be set before the particle updates.
		GameScreen.gameRight = 240;
		GameScreen.gameBottom = 320;
		particle.spawn(800, 800, 0, -112, 20, 0);
		
		for (int frame = 0; frame < 12; frame++)
		{
			particle.update();
		}
		
		assertEquals(1, particle.count);
		
		for (int frame = 0; frame < 9; frame++)
		{
			particle.update();
		}
		
		assertEquals(0, particle.count);
	}
}
