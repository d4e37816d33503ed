import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The window manager: the full-screen Canvas, the element lists it paints, key input and the
 * lifecycle flags. Each pane slot 0..9 owns one element list; the global list holds elements
 * outside any pane (layer -1) and is drawn over the panes.
 */
public class Board extends Canvas
{
	/**
	 * Each slot's list holds up to 100 elements; paint draws a slot's list only while its pane is
	 * not hidden.
	 */
	static Drawable[][] elements = new Drawable[10][100];
	static int[] counts = new int[10];
	static int[] layerBases = new int[10];
	static Drawable[] globalElements = new Drawable[100];
	static int globalCount;
	// The elements registered per slot since its last frame build, read by child.
	private static Drawable[][] children = new Drawable[10][100];
	private static int[] childCounts = new int[10];
	static boolean rebuilding;
	// Digits 2, 8, 4 and 6 act as up, down, left and right.
	static boolean hotkeysEnabled = true;
	static boolean needsRepaint;
	private static boolean animating;
	static boolean soundOn;
	static boolean suspended;
	static boolean muted;
	static boolean resumePending;
	static boolean soundRestartPending;
	static boolean soundRestartArmed;
	static boolean arrowsRequested;
	static final Backdrop backdrop = new Backdrop();
	static final Arrows arrows = new Arrows();
	private int leftText = -1;
	private byte leftEvent = -1;
	private int rightText = -1;
	private byte rightEvent = -1;

	/**
	 * Fills the screen black while enabled, hidden or not: every paint draws all elements anew, so
	 * what the last paint left must go. save and restore keep the soft keys for up to 2 overlays,
	 * so a closed dialog gives the covered screen its keys back (GameController keeps the hidden
	 * flag itself).
	 */
	static final class Backdrop
	{
		boolean hidden;
		boolean enabled = true;
		private int[][] savedKeys = new int[2][];
		private int depth;

		void save()
		{
			// At most two key sets are kept; further saves are ignored.
			if (depth < 2)
			{
				Board board = CMIDlet.winManager;
				// The event bytes are held as ints here and cast back on restore without loss.
				savedKeys[depth++] = new int[] { board.leftText, board.leftEvent, board.rightText, board.rightEvent };
			}
		}

		/**
		 * Also switches the backdrop back on, which the loading pane of a transition turns off.
		 */
		void restore()
		{
			if (depth > 0)
			{
				int[] keys = savedKeys[--depth];
				CMIDlet.winManager.setSoftKeys(keys[0], (byte) keys[1], keys[2], (byte) keys[3], true);
			}
			// Even with nothing saved, restore switches the backdrop back on.
			enabled = true;
		}

		void setHidden(boolean hidden)
		{
			this.hidden = hidden;
			refresh();
		}
	}

	/**
	 * Which arrows are available: left, up, right, down.
	 */
	static final class Arrows
	{
		public boolean left, up, right, down;
	}

	public Board()
	{
		// The canvas covers the whole screen, so drawLabel paints the soft-key labels itself.
		setFullScreenMode(true);
	}

	/**
	 * Returns the n-th element registered in the slot since its last frame build, not the n-th
	 * element of the layer.
	 */
	static Drawable child(int slot, int n)
	{
		return children[slot][n];
	}

	/**
	 * Returns the n-th element (from 0) of the given type in the slot's layer, or null.
	 */
	static Drawable elementOfType(int slot, byte type, int n)
	{
		for (int i = 0; i < counts[slot]; i++)
		{
			// n counts down only on matching types, so n = 1 returns the second element of that
			// type.
			if (elements[slot][i].elementType == type && n-- == 0)
			{
				return elements[slot][i];
			}
		}
		return null;
	}

	static Drawable item(int slot, int index)
	{
		return elements[slot][index];
	}

	/**
	 * An element registered twice keeps its first place, so later indices do not shift.
	 */
	static void register(Drawable e)
	{
		for (int i = 0; i < childCounts[e.layer]; i++)
		{
			if (children[e.layer][i] == e)
			{
				return;
			}
		}
		children[e.layer][childCounts[e.layer]++] = e;
	}

	static void unregister(Drawable e)
	{
		Drawable[] list = children[e.layer];
		for (int i = 0; i < childCounts[e.layer]; i++)
		{
			if (list[i] == e)
			{
				// Later registrations move down one place, so child indices past e shift.
				System.arraycopy(list, i + 1, list, i, --childCounts[e.layer] - i);
				list[childCounts[e.layer]] = null;
				return;
			}
		}
	}

	static void resetLayer(int slot, int base)
	{
		// Registrations below base stay.
		for (int i = base; i < childCounts[slot]; i++)
		{
			children[slot][i] = null;
		}
		childCounts[slot] = base;
	}

	/**
	 * Drops the elements from count on, so a shorter frame loses the rest of a longer one.
	 */
	static void setCount(int count, int slot)
	{
		for (int i = count; i < counts[slot]; i++)
		{
			elements[slot][i].repaint((byte) 70);
			// Dropped elements also leave the children list.
			unregister(elements[slot][i]);
			elements[slot][i] = null;
		}
		counts[slot] = count;
	}

	static void add(Drawable e)
	{
		e.setSlot(globalCount, -1);
		globalElements[globalCount++] = e;
		e.repaint((byte) 100);
	}

	/**
	 * Not a delete: the element moves to the end of its list, so it is drawn over the others of
	 * its depth, and stays in use.
	 */
	static void bringToFront(Drawable e)
	{
		Drawable[] list = e.layer < 0 ? globalElements : elements[e.layer];
		int last = (e.layer < 0 ? globalCount : counts[e.layer]) - 1;
		// Elements after e move down one place and get their new index: A, B, C with A brought to
		// the front becomes B, C, A at 0, 1, 2.
		for (int i = e.index; i < last; i++)
		{
			list[i] = list[i + 1];
			list[i].index = (byte) i;
		}
		list[last] = e;
		e.index = (byte) last;
		e.repaint((byte) 100);
	}

	static void clearSprites()
	{
		globalCount = 0;
		// All 100 entries are nulled so the list holds on to no dropped element.
		for (int i = 0; i < globalElements.length; i++)
		{
			globalElements[i] = null;
		}
		refresh();
	}

	/**
	 * Frees every pane, so the next screen can open its own, and drops the key subscribers of the
	 * old screen (a name field left subscribed would take digits and arrows on later screens).
	 */
	static void clearLayers()
	{
		Panes.clear();
		Events.clearSubscribers();
		refresh();
	}

	static void refresh()
	{
		needsRepaint = true;
	}

	/**
	 * While on, every pass repaints.
	 */
	static void setAnimating(boolean on)
	{
		animating = on;
		refresh();
	}

	static void clearFocus()
	{
		refresh();
	}

	/**
	 * The labels are text ids (-1 = none) drawn in the bottom corners; the events (-1 = none) are
	 * posted when the left or right soft key is pressed.
	 */
	void setSoftKeys(int leftTextId, byte leftEvent, int rightTextId, byte rightEvent, boolean flag)
	{
		leftText = leftTextId;
		this.leftEvent = leftEvent;
		rightText = rightTextId;
		this.rightEvent = rightEvent;
		refresh();
	}

	void redraw()
	{
		if (needsRepaint)
		{
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Delivers every queued event to its subscribers. Events posted meanwhile are delivered in
	 * the same call.
	 */
	void dispatchEvents()
	{
		int event;
		while ((event = Events.nextQueuedKey()) != -1)
		{
			// Event codes without a subscriber count entry are dropped.
			if (event < Events.subscriberCounts.length)
			{
				for (int i = 0; i < Events.subscriberCounts[event]; i++)
				{
					Events.getSubscriber((byte) event, i).onEvent((byte) event);
				}
			}
		}
	}

	/**
	 * Backdrop, then the panes from slot 0 up (flagged panes are hidden), then the global list,
	 * then the soft-key labels.
	 */
	protected void paint(Graphics g)
	{
		// A frame being built is painted on a later pass.
		if (rebuilding)
		{
			return;
		}
		// Reset to animating: without animation one paint settles the request, while with it the
		// next redraw paints again.
		needsRepaint = animating;
		g.setClip(0, 0, getWidth(), getHeight());
		if (backdrop.enabled)
		{
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		for (int slot = 0; slot < Panes.slotCount; slot++)
		{
			if (!Panes.isHidden(slot))
			{
				drawList(g, elements[slot], counts[slot]);
			}
		}
		drawList(g, globalElements, globalCount);
		// The clip is reset so the labels can use the full screen, whatever clip the last element
		// left.
		g.setClip(0, 0, getWidth(), getHeight());
		drawLabel(g, leftText, false);
		drawLabel(g, rightText, true);
	}

	/**
	 * Draws by ascending depth, and in list order within one depth.
	 */
	private static void drawList(Graphics g, Drawable[] list, int count)
	{
		// Each pass draws one depth and finds the next higher one: depths 3, -1, 3 draw -1 first,
		// then both 3s in list order.
		for (int depth = -128, next; depth < 128; depth = next)
		{
			next = 128;
			for (int i = 0; i < count; i++)
			{
				if (list[i].depth == depth)
				{
					list[i].draw(g, null);
				}
				else if (list[i].depth > depth && list[i].depth < next)
				{
					next = list[i].depth;
				}
			}
		}
	}

	private void drawLabel(Graphics g, int textId, boolean right)
	{
		if (textId < 0)
		{
			return;
		}
		byte[] text = ResourceCache.getBytes(textId);
		// The right label ends 2 pixels from the right edge; both labels sit 2 pixels above the
		// bottom, in font 1.
		int x = right ? getWidth() - BitmapFont.measureText(text, 1) - 2 : 2;
		BitmapFont.drawText(text, x, getHeight() - BitmapFont.lineHeight(1) - 2, g, 1);
	}

	/**
	 * Digits 0-9, * 10, # 11, UP 12, DOWN 13, LEFT 14, RIGHT 15, FIRE 16, CLEAR 19; -1 for other
	 * keys. Digits are tested before game actions, which many phones also report for them.
	 */
	private int translate(int keyCode)
	{
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
		{
			if (hotkeysEnabled)
			{
				switch (keyCode)
				{
					case KEY_NUM2:
						return 12;
					case KEY_NUM8:
						return 13;
					case KEY_NUM4:
						return 14;
					case KEY_NUM6:
						return 15;
				}
			}
			return keyCode - KEY_NUM0;
		}
		if (keyCode == KEY_STAR)
		{
			return 10;
		}
		if (keyCode == KEY_POUND)
		{
			return 11;
		}
		if (keyCode == -8)
		{
			return 19;
		}
		try
		{
			switch (getGameAction(keyCode))
			{
				case UP:
					return 12;
				case DOWN:
					return 13;
				case LEFT:
					return 14;
				case RIGHT:
					return 15;
				case FIRE:
					return 16;
			}
		}
		catch (IllegalArgumentException e)
		{
		}
		return -1;
	}

	/**
	 * Soft keys post the events given to setSoftKeys; every press also posts 44.
	 */
	protected void keyPressed(int keyCode)
	{
		if (keyCode == -6)
		{
			Events.post(leftEvent);
		}
		else if (keyCode == -7)
		{
			Events.post(rightEvent);
		}
		else
		{
			Events.post(translate(keyCode));
		}
		// 44 comes after the key's own event, also for soft keys and for keys that translate to
		// -1.
		Events.post(44);
	}

	/**
	 * A release posts the key's code + 21 (33-36 for the arrows). Soft keys post nothing.
	 */
	protected void keyReleased(int keyCode)
	{
		int code;
		if (keyCode != -6 && keyCode != -7 && (code = translate(keyCode)) >= 0)
		{
			// Digits give 21..30, FIRE 37 and CLEAR 40; with hotkeys on, 2, 8, 4 and 6 release as
			// 33, 34, 35 and 36 rather than as digits.
			Events.post(code + 21);
		}
	}

	/**
	 * Only the arrows repeat; repeated digits would cycle letters in the text field.
	 */
	protected void keyRepeated(int keyCode)
	{
		int code = translate(keyCode);
		// With hotkeys off, 2, 4, 6 and 8 stay digits and do not repeat.
		if (code >= 12 && code <= 15)
		{
			Events.post(code);
		}
	}

	protected void hideNotify()
	{
		suspended = true;
		// showNotify tests muted, so a show with no hide before it does nothing.
		muted = true;
	}

	/**
	 * Only a show that follows a hide is a resume; the first show at start-up is not.
	 */
	protected void showNotify()
	{
		if (muted)
		{
			muted = false;
			suspended = false;
			// BaseState.updateScreen reads and clears this to open the pause dialog.
			resumePending = true;
			soundRestartPending = true;
			soundRestartArmed = false;
			// An event no screen reads, so a pass runs without acting as a key.
			Events.post(43);
		}
	}
}
