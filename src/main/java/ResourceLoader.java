import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
Loads the sprite sheets named in a text index, one a line: the image's path,
then the width and height of its frames.
*/

public final class ResourceLoader
{
	/// Engine settings, indices 0 to 5.
	public static final int[] settings = new int[6];
	
	/// The loader that release() empties.
	private static ResourceLoader loaded;
	
	/// The sheets, in the order of the index.
	private SpriteSheet[] sheets;
	
	/// Loads the sheets of the index at path, read from source if that is not null.
	/// A kept loader is not emptied by release(); the mode is the screen mode,
	/// which has one size of art.
	public static final ResourceLoader load(String path, InputStream source, boolean keep, int mode) throws IOException
	{
		InputStream in = (source != null)? source : ResourceLoader.class.getResourceAsStream(path);
		
		if (in == null)
		{
			throw new IOException("no " + path);
		}
		
		StringBuffer text = new StringBuffer();
		
		for (int c; (c = in.read()) != -1; )
		{
			text.append((char)c);
		}
		
		in.close();
		text.append('\n');
		
		Vector sheets = new Vector();
		String index = text.toString();
		
		for (int start = 0, end; (end = index.indexOf('\n', start)) >= 0; start = end + 1)
		{
			String line = index.substring(start, end).trim();
			int first = line.indexOf(' ');
			int last = line.lastIndexOf(' ');
			
			if (first > 0)
			{
				Image image = Image.createImage(line.substring(0, first));
				
				sheets.addElement(new SpriteSheet(image, Integer.parseInt(line.substring(first, last).trim()), Integer.parseInt(line.substring(last + 1))));
			}
		}
		
		ResourceLoader loader = new ResourceLoader();
		
		loader.sheets = new SpriteSheet[sheets.size()];
		sheets.copyInto(loader.sheets);
		
		if (!keep)
		{
			loaded = loader;
		}
		
		return loader;
	}
	
	/// The sheet at the given line of the index.
	public final SpriteSheet getSprites(int index)
	{
		return sheets[index];
	}
	
	/// Drops the sheets of the last loader that was not kept.
	public static final void release()
	{
		if (loaded != null)
		{
			loaded.sheets = null;
			loaded = null;
		}
	}
}
