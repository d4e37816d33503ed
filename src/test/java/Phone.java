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

	/** Ends the MIDlet as its exit does and waits for the game loop to stop. */
	void stop() throws Exception
	{
		midlet.getClass().getMethod("destroyApp", boolean.class).invoke(midlet, true);
		Thread.sleep(300);
	}
}
