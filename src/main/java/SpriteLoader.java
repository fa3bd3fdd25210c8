import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The image cache. Each entry keeps one image under its resource path, so loadImage and
 * loadTile serve the same entry for the same path.
 */
public final class SpriteLoader
{
	public static Vector cache = new Vector();

	public String path;
	public Image image;
	public int tileWidth;
	public int tileHeight;

	private SpriteLoader(String path, Image image)
	{
		this.path = path;
		this.image = image;
		// The tile size is the whole image.
		tileWidth = image.getWidth();
		tileHeight = image.getHeight();
	}

	public static final Image loadImage(String path)
	{
		SpriteLoader entry = loadTile(path);
		return entry == null ? null : entry.image;
	}

	/**
	 * Returns the cached entry for the path, or loads and caches it. A missing image gives null.
	 */
	public static final SpriteLoader loadTile(String path)
	{
		// Linear search on path equality; the cache is static, so all callers share it.
		for (int i = 0; i < cache.size(); i++)
		{
			SpriteLoader entry = (SpriteLoader) cache.elementAt(i);
			if (entry.path.equals(path))
			{
				return entry;
			}
		}
		try
		{
			// A failed load caches nothing, so the next call for the path tries again; the error
			// text is left in Main.err.
			SpriteLoader entry = new SpriteLoader(path, Image.createImage(path));
			cache.addElement(entry);
			return entry;
		}
		catch (IOException e)
		{
			Main.err = "image " + path + ": " + e;
			return null;
		}
	}

	public static final void preload(String path)
	{
		loadTile(path);
	}

	public static final void unloadAll()
	{
		// Later calls read the images from their resources again.
		cache.removeAllElements();
	}

	public final void draw(Graphics g, int x, int y)
	{
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
