import javax.microedition.lcdui.Graphics;

/**
The game scene: a terrain of 8 pixel cells that fills the game area, and a drop
position that LEFT and RIGHT (or 4 and 6) move along its top. FIRE (or 5) drops
the current piece where the outline shows it landing; the right soft key ends
the game.
*/

public final class Atlas extends GameObject
{
	/// The effect slots, and the slot of each effect.
	public static GameObject[] particles;
	public static final int shardSlot = 0;
	public static final int chunkSlot = 1;
	public static final int pieceSlot = 2;
	public static final int puffSlot = 3;
	
	/// The number of rows that collapsed.
	public static int effectCount;
	
	/// Whether the current piece can land below the drop position.
	public static boolean showOutline;
	
	/// Whether pieces are looked for a place to land.
	public static boolean landingEnabled = true;
	
	/// Per piece: lines, width, height, colour, then the run and column offset of each line.
	public static final int[][] pieceShapes = {
		{1, 1, 1, 0, 1, 0},
		{1, 2, 1, 1, 2, 0},
		{1, 3, 1, 2, 3, 0},
		{2, 2, 2, 3, 2, 0, 2, 0},
		{2, 3, 2, 4, 1, 1, 3, 0},
		{2, 2, 2, 5, 1, 0, 2, 0},
		{3, 1, 3, 6, 1, 0, 1, 0, 1, 0}
	};
	
	/// The current piece, and the pieces that can come.
	public static int pieceIndex;
	public static final int[] pieceTypes = {0, 1, 2, 3, 4, 5, 6};
	
	/// The counts of pieces dropped, lines placed and rows filled, and which the HUD shows.
	public static final int[] pieceCounts = new int[3];
	private static final boolean[] countShown = new boolean[3];
	private static final String[] countNames = {"Pieces ", "Lines ", "Rows "};
	
	/// The cells.
	public final TerrainMap terrain;
	
	/// The drop position.
	public final Body cursor;
	
	public Atlas()
	{
		activeGame = this;
		setFlag(32, true);
		terrain = new TerrainMap();
		terrain.resize(GameScreen.gameWidth / 8, GameScreen.gameHeight / 8);
		terrain.setSprites(GameScreen.mainSprites, terrain.width, false);
		terrain.x = terrain.width * 32;
		terrain.y = terrain.height * 64;
		particles = new GameObject[]{new Particle(0xFFFFFF), new Particle(0x808080), new Particle(0xFFFF00), new Particle(0xC0C0C0)};
		cursor = new Body();
		cursor.x = terrain.width / 2 * 64 + 32;
		cursor.y = 32;
		effectCount = 0;
		
		for (int index = 0; index < pieceCounts.length; index++)
		{
			setCount(index, 0, true);
		}
		
		pieceIndex = pieceTypes[random(0, pieceTypes.length - 1)];
		GameScreen.setSlot(1, 0);
	}
	
	/// Sets a count, and whether the HUD shows it.
	public static final void setCount(int index, int value, boolean shown)
	{
		pieceCounts[index] = value;
		countShown[index] = shown;
	}
	
	public final void update()
	{
		int keys = GameScreen.getPressed();
		
		if ((keys & 1024) != 0)
		{
			setFlag(1, true);
			return;
		}
		
		if (showOutline && ((keys & (256 | 33554432)) != 0))
		{
			setCount(2, pieceCounts[2] + terrain.spawnPieces(), true);
			setCount(0, pieceCounts[0] + 1, true);
			pieceIndex = pieceTypes[random(0, pieceTypes.length - 1)];
		}
		
		if (((keys & (4 | 16777216)) != 0) && (cursor.x > 64))
		{
			cursor.x -= 64;
		}
		
		if (((keys & (32 | 67108864)) != 0) && (cursor.x < terrain.width * 64 - 64))
		{
			cursor.x += 64;
		}
		
		terrain.update();
		showOutline = terrain.findGround(cursor, terrain.height) && terrain.canPlace(pieceIndex, terrain.column, terrain.row);
		
		for (int index = 0; index < particles.length; index++)
		{
			particles[index].update();
		}
	}
	
	public final void render(Graphics g)
	{
		terrain.drawTiles(g, false);
		terrain.drawPlacementOutline(g);
		
		for (int index = 0; index < particles.length; index++)
		{
			particles[index].render(g);
		}
	}
	
	/// Shows the counts along the top.
	public final void renderHud(Graphics g)
	{
		String text = "";
		
		for (int index = 0; index < pieceCounts.length; index++)
		{
			if (countShown[index])
			{
				text += countNames[index] + pieceCounts[index] + "  ";
			}
		}
		
		g.setColor(getForegroundColor());
		g.drawString(text, GameScreen.gameX + 2, GameScreen.gameY + 2, Graphics.TOP | Graphics.LEFT);
	}
}
