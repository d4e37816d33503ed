/*
 * Tests drive the running game through a shared Phone, reaching its classes and private fields by
 * reflection. The class runs its tests in name order, and each test puts back whatever it changed.
 * Most tests set Board.suspended and wait briefly before touching game state, so the loop stands
 * still between two passes while they poke at it, and they clear the flag afterwards. Throwables
 * that MicroEmulator logs are collected in errors, which visitsEveryScreen reads as failures.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/** The engine under the running game: archives, Board's paint order, Timers, the screen dispatch. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EngineTest
{
	/**
	 * Started once for the whole class, so every test sees the game state the earlier tests left.
	 */
	static Phone phone;
	/**
	 * Vector's methods are synchronized, so the appender can add from another thread while a test
	 * clears or reads the list.
	 */
	static final Vector<Throwable> errors = new Vector<Throwable>();

	@BeforeClass
	public static void start() throws Exception
	{
		Logger.addAppender(new LoggerAppender()
		{
			public void append(LoggingEvent e)
			{
				// Only events that carry a throwable are kept; plain log lines are ignored.
				if (e.getThrowable() != null)
				{
					errors.add(e.getThrowable());
				}
			}
		});
		phone = Phone.start();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (phone != null)
		{
			// Stays null if Phone.start threw, and then there is nothing to stop.
			phone.stop();
		}
	}

	/** Returns the field's value, then sets it unless value is null. */
	static Object field(Object o, String name, Object value) throws Exception
	{
		Field f = null;
		// Walks up from the runtime class to the superclasses, so fields declared in Drawable can
		// be reached on a RectElement or SpriteItem; name must be declared somewhere in that
		// chain.
		for (Class<?> c = o.getClass(); f == null; c = c.getSuperclass())
		{
			try
			{
				f = c.getDeclaredField(name);
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		f.setAccessible(true);
		Object old = f.get(o);
		// A null value means read only, so this helper cannot set a field to null; field(seen[0],
		// "dirty", false) returns the old flag and clears it.
		if (value != null)
		{
			f.set(o, value);
		}
		return old;
	}

	Object call(String cls, String name, Object... args) throws Exception
	{
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++)
		{
			Class<?> c = args[i].getClass();
			// Each boxed argument maps to its primitive parameter type and anything else is taken
			// as a Drawable; call("Panes", "setOffset", slot, (short) 0, (short) 30) therefore
			// looks up (int, short, short).
			types[i] = c == Integer.class ? int.class : c == Byte.class ? byte.class : c == Boolean.class ? boolean.class
					: c == Short.class ? short.class : phone.type("Drawable");
		}
		return phone.call(cls, name, types, args);
	}

	Object newObject(String cls, Object... args) throws Exception
	{
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++)
		{
			// Short becomes short, Byte becomes byte and every other argument becomes int, so
			// RectElement(40, 180, 30, 30, 0x0000FF) matches (short, short, short, short, int).
			types[i] = args[i] instanceof Short ? short.class : args[i] instanceof Byte ? byte.class : int.class;
		}
		return phone.type(cls).getConstructor(types).newInstance(args);
	}

	@Test
	public void archivesHoldWhatTheGameLoaded() throws Exception
	{
		assertEquals("Play", call("ResourceCache", "getString", 3));
		assertEquals("T902", call("ResourceCache", "getString", 902));
		Object[] images = (Object[]) phone.get("ResourceCache", "images");
		assertEquals(200, ((Image) images[6]).getWidth());
		assertEquals(120, ((Image) images[6]).getHeight());
		assertEquals(0x3050A0, pixel((Image) images[6], 100, 60));
		// image 1 drawn with its second palette
		assertEquals(0xFFD040, pixel((Image) images[57], 3, 4));
		assertEquals("[2]", Arrays.toString((short[]) call("ResourceCache", "getRecordValues", 3, 2)));
		assertEquals("[25, 26]", Arrays.toString((short[]) call("ResourceCache", "getRecordValues", 3, 1)));
	}

	static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		// getRGB gives ARGB; masking off alpha lets the tests compare plain 0xRRGGBB colours.
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Paints the Board as the phone does into a 240x320 image. */
	Image paint() throws Exception
	{
		Image image = Image.createImage(240, 320);
		// paint is protected on the Canvas, so it is looked up on Board itself and made
		// accessible.
		Method paint = phone.type("Board").getDeclaredMethod("paint", Graphics.class);
		paint.setAccessible(true);
		paint.invoke(phone.get("CMIDlet", "winManager"), image.getGraphics());
		return image;
	}

	@Test
	public void boardPaintsPanesByDepthUnderTheGlobalList() throws Exception
	{
		// the sound question: pane 2, its backing rect R#0 (44,186 152x32) under segment I#0 (50,192)
		int slot = (Integer) call("Panes", "indexOf", 2);
		Object segment = call("Board", "child", slot, 0);
		// Waits up to 40 × 50 ms = 2 s for the segment to appear before painting.
		for (int i = 0; i < 40 && !(Boolean) field(segment, "visible", null); i++)
		{
			Thread.sleep(50);
		}
		phone.set("Board", "suspended", true);
		Thread.sleep(100);
		Object rect = call("Board", "elementOfType", slot, (byte) 4, 0);
		// The backing rect holds the transparent key 0xFF00FF, which draws nothing; red makes it
		// visible until 789 puts the key back.
		field(rect, "color", 0xFF0000);
		Image image = paint();
		// Point 46,188 lies inside the rect (from 44,186) but left of and above the segment at
		// 50,192.
		assertEquals(0xFF0000, pixel(image, 46, 188));
		assertTrue("segment over the rect", pixel(image, 60, 200) != 0xFF0000);
		// Raising the rect's depth to 1 must bring it above the segment, which sits at depth 0.
		field(rect, "depth", (byte) 1);
		assertEquals("deeper rect over the segment", 0xFF0000, pixel(paint(), 60, 200));
		Object top = newObject("RectElement", (short) 40, (short) 180, (short) 30, (short) 30, 0x0000FF);
		field(top, "depth", (byte) -1);
		call("Board", "add", top);
		assertEquals("global list over the panes", 0x0000FF, pixel(paint(), 46, 188));
		call("Panes", "setHidden", slot, true);
		// Point 100,200 lies inside the red rect, so any red there would mean the hidden pane was
		// still painted.
		assertTrue("flagged pane not drawn", pixel(paint(), 100, 200) != 0xFF0000);
		call("Panes", "setHidden", slot, false);
		// Dropping the count by one removes top, which add appended as the last global element.
		phone.set("Board", "globalCount", (Integer) phone.get("Board", "globalCount") - 1);
		field(rect, "depth", (byte) 0);
		field(rect, "color", 0xFF00FF);
		phone.set("Board", "suspended", false);
	}

	@Test
	public void aPackedImageWithADeflatedIdatIsTurned() throws Exception
	{
		// 8x8 of palette index 1 (red), deflated in two parts with a sync flush (an empty stored
		// block: LEN 0000, NLEN FFFF) between them, then a 64-byte chunk under mask bit 6.
		byte[] rows = new byte[9 * 8], zlib = new byte[200];
		for (int i = 0; i < rows.length; i++)
		{
			// Each 9-byte row is a filter byte 0 followed by 8 pixels of palette index 1.
			rows[i] = (byte) (i % 9 == 0 ? 0 : 1);
		}
		Deflater deflater = new Deflater(9);
		// The first 36 bytes are rows 0 to 3, so the sync flush falls between row 3 and row 4.
		deflater.setInput(rows, 0, 36);
		int n = deflater.deflate(zlib, 0, zlib.length, Deflater.SYNC_FLUSH);
		deflater.setInput(rows, 36, 36);
		deflater.finish();
		n += deflater.deflate(zlib, n, zlib.length - n);
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(packed);
		out.writeByte(0x64);
		out.writeShort(8);
		out.writeShort(8);
		out.writeInt(6);
		out.write(new byte[] { 0, 0, 0, (byte) 0xFF, 0, 0 });
		out.writeInt(n);
		out.write(zlib, 0, n);
		out.writeInt(64);
		out.write(new byte[64]);
		// read as graphics entry 0 of the archive, then turned upside down (transform 1)
		phone.set("Board", "suspended", true);
		Thread.sleep(100);
		// The real offsets of archive 2 are kept so the finally block can put them back.
		Object offsets = ((Object[]) phone.get("ResourceCache", "entryOffsets"))[2];
		((Object[]) phone.get("ResourceCache", "entryOffsets"))[2] = new int[] { 0, packed.size() };
		// The reader now serves the packed bytes from memory, starting at position 0.
		phone.set("ArchiveReader", "stream", new ByteArrayInputStream(packed.toByteArray()));
		phone.set("ArchiveReader", "streamType", (byte) 2);
		phone.set("ArchiveReader", "streamPos", 0);
		try
		{
			Image image = (Image) phone.call("ImageLoader", "loadImage",
					new Class<?>[] { int.class, int.class, int.class, boolean.class, byte[].class }, 0, 0, 1, false, null);
			assertEquals(0xFF0000, pixel(image, 3, 1));
			// After the flip, row 1 comes from source row 6 in the second deflated part and row 6
			// from source row 1 in the first, so both halves must decode.
			assertEquals(0xFF0000, pixel(image, 3, 6));
		}
		finally
		{
			((Object[]) phone.get("ResourceCache", "entryOffsets"))[2] = offsets;
			phone.set("ArchiveReader", "stream", null);
			phone.set("Board", "suspended", false);
		}
	}

	@Test
	public void keysReadBeforeARestoreAreNotReadAgain() throws Exception
	{
		phone.set("Board", "suspended", true);
		Thread.sleep(100);
		call("Events", "clearQueue");
		// The state is saved while the queue is empty, before the three keys arrive.
		call("Events", "saveState");
		for (int key = 100; key < 103; key++)
		{
			call("Events", "post", key);
		}
		for (int key = 100; key < 103; key++)
		{
			assertEquals(key, call("Events", "nextQueuedKey"));
		}
		call("Events", "restoreState");
		// restoreState must not bring back keys that were already read, so the queue reports -1.
		assertEquals(-1, call("Events", "nextQueuedKey"));
		call("Events", "clear");
		call("Events", "clearQueue");
		phone.set("Board", "suspended", false);
	}

	@Test
	public void panesOpenAsAskedAndAReusedSlotStartsWithoutOffset() throws Exception
	{
		// Pane 17 over the sound question; its frame 23 holds an image at y 30.
		phone.set("Board", "suspended", true);
		Thread.sleep(100);
		int slot = (Integer) call("Panes", "createPaneOptions", (byte) 17, true, true);
		// Each mask holds one bit per pane slot.
		assertTrue("reversed", ((Short) phone.get("Panes", "reverseMask") & 1 << slot) != 0);
		assertTrue("selected", ((Short) phone.get("Panes", "selectedMask") & 1 << slot) != 0);
		call("Panes", "unlockOffset", slot);
		call("Panes", "setOffset", slot, (short) 0, (short) 30);
		// Closing the pane frees the slot, and 877 checks that the next createPane gets the same
		// slot back.
		call("Panes", "closeLast", 1);
		assertEquals(slot, call("Panes", "createPane", (byte) 17));
		call("Panes", "setFrame", slot, 23);
		Object image = ((Object[][]) phone.get("Board", "elements"))[slot][0];
		// The image keeps its own y of 30, which shows the reopened pane carries none of the
		// earlier 30 px offset.
		assertEquals(30, field(field(image, "bounds", null), "top", null));
		call("Panes", "closeLast", 1);
		phone.set("Board", "suspended", false);
	}

	@Test
	public void spriteWithoutPixelsTakesAnOpacityAndItsClipKeepsTheTop() throws Exception
	{
		// Image 7 is loaded without a pixel copy.
		Object sprite = newObject("SpriteItem", (short) 0, (short) 0, 7, (byte) 0x80, (byte) 0);
		sprite.getClass().getMethod("setClip", int.class, int.class, int.class, int.class).invoke(sprite, 2, 3, 6, 7);
		// A clip of 2,3 with size 6x7 must keep its top edge at 3.
		assertEquals(3, field(field(sprite, "clip", null), "top", null));
	}

	@Test(timeout = 30000)
	public void newlinesEndLinesAndAJustifiedLongWordIsDrawn() throws Exception
	{
		Class<?>[] wrap = { byte[].class, int.class, int.class };
		// A lone newline and "a" followed by a newline, both at width 100, must each give these
		// line tables.
		assertEquals("[0, 0, 1]", Arrays.toString((int[]) phone.call("BitmapFont", "wrapLines", wrap, "\n".getBytes(), 100, 1)));
		assertEquals("[0, 1, 2]", Arrays.toString((int[]) phone.call("BitmapFont", "wrapLines", wrap, "a\n".getBytes(), 100, 1)));
		// Justified lines with no space to widen
		Object widget = newObject("Widget", (short) 0, (short) 0, (short) 60, (short) 40, 0, (byte) 1, (byte) 3, (byte) 0);
		widget.getClass().getMethod("setText", byte[].class).invoke(widget, "WWWWWWWWWWWWWWWWWWWW".getBytes());
		Image image = Image.createImage(240, 320);
		widget.getClass().getMethod("draw", Graphics.class, phone.type("Rect")).invoke(widget, image.getGraphics(), null);
		assertEquals(0xE0E0E0, pixel(image, 1, 5));
	}

	@Test
	public void timersPostWhenTheLoopTicks() throws Exception
	{
		// The loop stands still long enough to owe a tick (a capped 200 ms), then takes up a
		// one-shot, a repeating and a paused timer, each seen by a subscriber of its event.
		phone.set("Board", "suspended", true);
		// After 400 ms without a tick, the next tick will add the capped 200 ms.
		Thread.sleep(400);
		Object[] seen = new Object[3];
		int[] ids = new int[3];
		for (int i = 0; i < 3; i++)
		{
			seen[i] = newObject("SpriteItem", (short) 0, (short) 0, 7, (byte) 0);
			call("Events", "subscribe", seen[i], (byte) (66 + i));
			ids[i] = (Integer) call("Timers", "create", i == 0 ? 400 : 100, 66 + i, i > 0);
			// Timers.start sets elapsed to -200, so the owed tick brings it to 0 and the full 400
			// or 100 ms count from here.
			call("Timers", "start", ids[i]);
		}
		// Pausing right after start leaves timer 2 allocated but not counting, so event 68 must
		// never arrive.
		call("Timers", "pause", ids[2]);
		long start = System.currentTimeMillis(), fired = 0, now;
		int repeats = 0;
		phone.set("Board", "suspended", false);
		while ((now = System.currentTimeMillis()) - start < 1000)
		{
			// The subscriber turns dirty when its event arrives; reading also clears the flag, so
			// each poll sees only deliveries since the last one.
			if ((Boolean) field(seen[0], "dirty", false))
			{
				assertEquals("the one-shot posts once", 0, fired);
				fired = now;
			}
			repeats += (Boolean) field(seen[1], "dirty", false) ? 1 : 0;
			assertFalse("a paused timer posts", (Boolean) field(seen[2], "dirty", false));
			Thread.sleep(5);
		}
		// At least 400 ms must pass, which would fail if the owed 200 ms had counted toward the
		// one-shot.
		assertTrue("one-shot after " + (fired - start) + " ms", fired - start >= 400);
		// Every 100 ms over a 1 s window gives about ten posts; at least 3 must reach the
		// subscriber.
		assertTrue("repeating posted " + repeats + " times", repeats >= 3);
		for (int i = 0; i < 3; i++)
		{
			// The pool has only 15 ids, so each test frees the timers it took.
			call("Timers", "cancel", ids[i]);
			call("Events", "unsubscribe", seen[i], (byte) (66 + i));
		}
	}

	/** Calls a game method while the loop stands between two passes. */
	void between(String cls, String name, Object... args) throws Exception
	{
		phone.set("Board", "suspended", true);
		// 80 ms lets the loop finish the pass it is in before the call.
		Thread.sleep(80);
		call(cls, name, args);
		phone.set("Board", "suspended", false);
	}

	@Test
	public void visitsEveryScreen() throws Exception
	{
		// Each id is entered straight from the one before it, and updated once; the transition
		// screens 4, 18 and 26 as the game uses them, on the way to screen 2.
		String failed = "";
		for (short id = 0; id < 47; id++)
		{
			// Transition screens are entered as the game enters them: screen 2 is requested with
			// the transition id as the second argument.
			boolean transition = id == 4 || id == 18 || id == 26;
			if (id == 5)
			{
				continue;
			}
			errors.clear();
			between("GameController", "changeScreen", transition ? (short) 2 : id, transition ? id : (short) 5);
			// Waits up to 100 × 30 ms = 3 s for the phone to show the target screen.
			for (int i = 0; i < 100 && phone.screen() != (transition ? 2 : id); i++)
			{
				Thread.sleep(30);
			}
			// Event 43 is read by no screen, so it drives one update pass without acting as a key.
			between("Events", "post", 43);
			Thread.sleep(100);
			// Failures are gathered rather than asserted at once, so one run reports every screen
			// that was not reached or that logged an error.
			failed += phone.screen() != (transition ? 2 : id) ? " " + id + " not reached" : "";
			failed += errors.isEmpty() ? "" : " " + id + ": " + errors.get(0);
		}
		assertEquals("", failed);
	}
}
