import javax.microedition.lcdui.Graphics;

/**
Draws the sprites of GameScreen.extraSprites by id: id 0 is frame 1.
*/

public final class Renderer
{
	/// Draws a sprite at x, y, or centred on it, cut to the given width (0: any).
	public static final void drawSprite(Graphics g, int id, int x, int y, boolean centred, int width)
	{
		short[] frame = GameScreen.extraSprites.getFrame(id + 1);
		
		if (centred)
		{
			x -= frame[2] >> 1;
			y -= frame[3] >> 1;
		}
		
		GameScreen.pushClip(g, x, y, (width > 0)? width : frame[2], frame[3]);
		GameScreen.extraSprites.draw(g, x, y, id + 1, 0);
		GameScreen.restoreClip(g, true);
	}
	
	public static final int getSpriteWidth(int id)
	{
		return GameScreen.extraSprites.getFrame(id + 1)[2];
	}
	
	public static final int getSpriteHeight(int id)
	{
		return GameScreen.extraSprites.getFrame(id + 1)[3];
	}
}
