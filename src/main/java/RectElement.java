import javax.microedition.lcdui.Graphics;

/**
 * A filled rectangle, element type 4. The colour 0xFF00FF is the transparent key and draws
 * nothing.
 */
public final class RectElement extends Drawable
{
	int color;
	int frame;

	public RectElement(short left, short top, short width, short height, int color)
	{
		// Rect takes right and bottom edges, so left 10 with width 20 gives right 30.
		super(new Rect(left, top, left + width, top + height));
		this.color = color;
		elementType = 4;
	}

	public final void setColor(int color)
	{
		this.color = color;
		repaint((byte) 100);
	}

	/**
	 * Left and top stay; a negative value keeps that edge (see Rect.resize).
	 */
	public final void setSize(int width, int height)
	{
		repaint((byte) 70);
		bounds.resize(width, height);
		repaint((byte) 100);
	}

	public final void draw(Graphics g, Rect clip)
	{
		if (!visible || color == 0xFF00FF)
		{
			return;
		}
		// setClip replaces any earlier clip and clipRect intersects with it, so the fill stays
		// inside both the bounds and clip.
		g.setClip(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
		if (clip != null)
		{
			g.clipRect(clip.left, clip.top, clip.getWidth(), clip.getHeight());
		}
		g.setColor(color);
		g.fillRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
	}
}
