import javax.microedition.lcdui.Graphics;

/**
 * Base of every display element. Board keeps the elements in per-pane lists and the global list
 * and is the only caller of draw.
 */
public abstract class Drawable
{
	Rect bounds;
	// element type: 3 sprite, 4 rectangle, 5 text, 6 text field
	byte elementType;
	// depth: stacking order inside the element's list
	byte depth;
	// owning pane slot, below 0 for the global list
	byte layer;
	// position in that list
	byte index;
	boolean visible = true;
	boolean dirty;

	Drawable(Rect bounds)
	{
		this.bounds = bounds;
	}

	/**
	 * clip is the area being repainted, or null for the whole element.
	 */
	public abstract void draw(Graphics g, Rect clip);

	/**
	 * Called by Board.dispatchEvents for each event the element subscribed to.
	 */
	public void onEvent(byte event)
	{
	}

	/**
	 * Status 70 is passed before a change (the old area) and 100 after it; both ask for a repaint.
	 */
	public void repaint(byte status)
	{
		// The status value is never read here. Both 70 and 100 only set the two dirty flags.
		dirty = true;
		Board.needsRepaint = true;
	}

	public void move(int dx, int dy)
	{
		// The area before the move is marked first and the area after it second, so the old
		// position is repainted too.
		repaint((byte) 70);
		bounds.move(dx, dy);
		repaint((byte) 100);
	}

	/**
	 * Moves the top-left corner to x, y and keeps the size.
	 */
	public void moveTo(int x, int y)
	{
		// This goes through move so that both repaints still happen.
		move(x - bounds.left, y - bounds.top);
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
		repaint((byte) 100);
	}

	public void setSlot(int index, int layer)
	{
		this.index = (byte) index;
		this.layer = (byte) layer;
	}
}
