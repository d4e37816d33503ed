import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts CMIDlet in MicroEmulator without a window and reaches the game's classes through the
 * MIDlet's own class loader, where MicroEmulator loaded them.
 */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	final MIDlet midlet;
	final ClassLoader loader;

	private Phone(MIDlet midlet)
	{
		this.midlet = midlet;
		this.loader = midlet.getClass().getClassLoader();
	}

	/** Deletes the record stores that earlier starts left. */
	static void clearRecords()
	{
		delete(new File(System.getProperty("user.home"), ".microemulator"));
	}

	private static void delete(File f)
	{
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			delete(files[i]);
		}
		f.delete();
	}

	/** Starts the MIDlet with the JAD's properties and waits for the sound question. */
	static Phone start() throws Exception
	{
		Headless.main(new String[] { "--rms", "file", "--resizableDevice", "240", "320", "--appclasspath", "target/classes",
				"CMIDlet", "--propertiesjad", "src/main/jad/game.jad" });
		Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
		phone.waitScreen(3);
		return phone;
	}

	Class<?> type(String name) throws Exception
	{
		return Class.forName(name, true, loader);
	}

	private Field field(Class<?> c, String name) throws Exception
	{
		for (; c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A static field of a game class, or with "GameController.x" a field of the running controller. */
	Object get(String cls, String name) throws Exception
	{
		return field(type(cls), name).get(owner(cls));
	}

	void set(String cls, String name, Object value) throws Exception
	{
		field(type(cls), name).set(owner(cls), value);
	}

	private Object owner(String cls) throws Exception
	{
		return cls.equals("GameController") ? type(cls).getMethod("getInstance").invoke(null) : null;
	}

	/** Calls a static method of a game class (or a method of the controller), with exact argument types. */
	Object call(String cls, String name, Class<?>[] types, Object... args) throws Exception
	{
		Method m = type(cls).getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(owner(cls), args);
	}

	int screen() throws Exception
	{
		return ((Short) get("GameController", "currentScreen")).intValue();
	}

	/** Presses and releases a key on the Board, as the phone's keypad does, then lets the loop run. */
	void press(int keyCode) throws Exception
	{
		Object board = get("CMIDlet", "winManager");
		for (String name : new String[] { "keyPressed", "keyReleased" })
		{
			Method m = type("Board").getDeclaredMethod(name, int.class);
			m.setAccessible(true);
			m.invoke(board, keyCode);
			Thread.sleep(120);
		}
	}

	void waitScreen(int id) throws Exception
	{
		for (int i = 0; i < 200 && screen() != id; i++)
		{
			Thread.sleep(50);
		}
		if (screen() != id)
		{
			throw new AssertionError("screen " + screen() + " instead of " + id);
		}
		Thread.sleep(300);
	}

	/** The event the left soft key posts now. */
	int leftEvent() throws Exception
	{
		return field(type("Board"), "leftEvent").getByte(get("CMIDlet", "winManager"));
	}

	/** Waits until the left soft key posts the event, as a screen or dialog sets it once it is ready. */
	void waitLeftEvent(int event) throws Exception
	{
		for (int i = 0; i < 100 && leftEvent() != event; i++)
		{
			Thread.sleep(50);
		}
		if (leftEvent() != event)
		{
			throw new AssertionError("left soft key " + leftEvent() + " instead of " + event);
		}
	}

	/**
	 * Waits for the sound question's volume bar and its OK key (event 86), a second after the
	 * start, and for the end of that loop pass, which drops a key pressed in it.
	 */
	void waitVolumeBar() throws Exception
	{
		waitLeftEvent(86);
		Thread.sleep(200);
	}

	/**
	 * Presses the key until the screen shown leaves (a key that lands inside a loop pass is lost
	 * with the pass's events), then waits for the next screen.
	 */
	void leave(int keyCode, int next) throws Exception
	{
		int from = screen();
		for (int i = 0; i < 10 && screen() == from; i++)
		{
			press(keyCode);
			for (int t = 0; t < 20 && screen() == from; t++)
			{
				Thread.sleep(50);
			}
		}
		waitScreen(next);
	}

	/** Answers the sound question with volume 0, which leaves the sound off, and waits for the title. */
	void soundOff() throws Exception
	{
		waitVolumeBar();
		for (int i = 0; i < 20 && ((Number) get("Sound", "volumeIndex")).intValue() > 0; i++)
		{
			press(LEFT);
		}
		leave(SOFT_LEFT, 1);
	}

	/** From the title (any key) through the splash (OK) to the name entry. */
	void toNameEntry() throws Exception
	{
		leave('5', 6);
		leave(SOFT_LEFT, 7);
	}

	/** From the title to the main menu, with the name the digits type (multi-tap: "23" is "AD"). */
	void toMainMenu(String digits) throws Exception
	{
		toNameEntry();
		for (char key : digits.toCharArray())
		{
			press(key);
		}
		leave(SOFT_LEFT, 2);
	}

	/**
	 * From the sound question (sound off) through the main menu's Play and the story to the game
	 * menu, once its pane 17 takes keys (frame 23). The story takes OK from frame 4 of its pane 12
	 * on: the first skips to frame 6, the next leaves.
	 */
	void toGameMenu(String digits) throws Exception
	{
		soundOff();
		toMainMenu(digits);
		leave(SOFT_LEFT, 9);
		waitFrame(12, 4);
		leave(SOFT_LEFT, 10);
		waitFrame(17, 23);
	}

	/** The slot of the open pane of this type. */
	int slot(int pane) throws Exception
	{
		return ((Integer) call("Panes", "indexOf", new Class<?>[] { int.class }, pane)).intValue();
	}

	/** The frame a pane's animation has reached. */
	int frame(int pane) throws Exception
	{
		return ((short[]) get("Panes", "positions"))[slot(pane)];
	}

	void waitFrame(int pane, int frame) throws Exception
	{
		for (int i = 0; i < 200 && frame(pane) < frame; i++)
		{
			Thread.sleep(50);
		}
		if (frame(pane) < frame)
		{
			throw new AssertionError("pane " + pane + " at frame " + frame(pane) + " instead of " + frame);
		}
	}

	/** Ends the MIDlet as its exit does and waits for the game loop to stop. */
	void stop() throws Exception
	{
		midlet.getClass().getMethod("destroyApp", boolean.class).invoke(midlet, true);
		Thread.sleep(300);
	}
}
