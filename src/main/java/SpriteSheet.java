import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
Frames of one size cut from an image, numbered from 1, row by row.
*/

public final class SpriteSheet
{
	/// The box of frame 0: [2] and [3] are a frame's width and height.
	public final short[] dims;
	
	/// The number of frames.
	public final int frameCount;
	
	/// The image the frames are cut from.
	private final Image image;
	
	/// The boxes (x, y, width, height) of the frames in the image.
	private final short[][] frames;
	
	public SpriteSheet(Image image, int width, int height)
	{
		int columns = image.getWidth() / width;
		
		this.image = image;
		frameCount = columns * (image.getHeight() / height);
		frames = new short[frameCount + 1][];
		dims = frames[0] = new short[]{0, 0, (short)width, (short)height};
		
		for (int frame = 1; frame <= frameCount; frame++)
		{
			frames[frame] = new short[]{(short)((frame - 1) % columns * width), (short)((frame - 1) / columns * height), (short)width, (short)height};
		}
	}
	
	/// The box (x, y, width, height) of a frame in the image.
	public final short[] getFrame(int frame)
	{
		return frames[frame];
	}
	
	/// Draws a frame with its top left corner at x, y, turned by a Sprite.TRANS_ constant.
	public final void draw(Graphics g, int x, int y, int frame, int transform)
	{
		short[] box = frames[frame];
		
		g.drawRegion(image, box[0], box[1], box[2], box[3], transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
