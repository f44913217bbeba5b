import javax.microedition.lcdui.Image;

/**
A box that moves over the terrain, measured in eighths of a pixel
(a terrain cell is 64). Its anchor x, y is the middle of its bottom edge
when it is centred, else its top left corner.
*/

public class Body extends GameObject
{
	/// What the body is: 1 debris, 4 terrain.
	public int kind;
	
	public boolean active;
	public boolean visible;
	
	/// An image drawn instead of the body's own art, or null.
	public Image backSurface;
	
	/// The hit box: its width and height, then how far its left and top edges lie from x and y.
	public int[] hitOffset;
	
	/// The drawn box: its width and height, and at [3] and [4] how far its top and left edges lie from y and x.
	public int[] drawOffset;
	
	/// The hit box's half width and height.
	public int hitHalfWidth;
	public int hitHeight;
	
	/// The top left corner on the screen, in pixels, set by update().
	public int originX;
	public int originY;
	
	/// The position before the last update().
	public int prevX;
	public int prevY;
	
	/// The change of position at each update().
	public int velX;
	public int velY;
	
	/// The part of its speed kept when it bounces, and when it slides, in 8.8 fixed point.
	public int bounce;
	public int friction;
	
	/// Whether it has landed on a cell.
	public boolean grounded;
	
	public Body()
	{
		active = true;
		visible = true;
		hitOffset = new int[4];
		drawOffset = new int[5];
	}
	
	/// Places the body at x, y with a box of the given size.
	public final void setBounds(int x, int y, int width, int height, boolean centred)
	{
		this.x = x;
		this.y = y;
		hitOffset[0] = drawOffset[0] = width;
		hitOffset[1] = drawOffset[1] = height;
		hitOffset[2] = drawOffset[4] = centred ? width >> 1 : 0;
		hitOffset[3] = drawOffset[3] = centred ? height : 0;
	}
	
	/// Whether the other body's anchor lies in this body's box.
	public final boolean touches(Body other)
	{
		int left = x - hitOffset[2];
		int top = y - hitOffset[3];
		
		return (other.x >= left) && (other.x < left + hitOffset[0]) && (other.y >= top) && (other.y < top + hitOffset[1]);
	}
	
	/// Whether the two bodies' boxes overlap.
	public final boolean hits(Body other)
	{
		int left = x - hitOffset[2];
		int top = y - hitOffset[3];
		int otherLeft = other.x - other.hitOffset[2];
		int otherTop = other.y - other.hitOffset[3];
		
		return intersects(left, top, left + hitOffset[0], top + hitOffset[1], otherLeft, otherTop, otherLeft + other.hitOffset[0], otherTop + other.hitOffset[1]);
	}
	
	/// Moves the body by its velocity.
	public void update()
	{
		prevX = x;
		prevY = y;
		x += velX;
		y += velY;
		originX = GameScreen.toScreenX((x - drawOffset[4]) << 5);
		originY = GameScreen.toScreenY((y - drawOffset[3]) << 5);
	}
}
