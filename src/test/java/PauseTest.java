import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

public class PauseTest
{
	/** What the phone calls on the Board when another screen covers it or it comes back. */
	static void notify(Phone phone, String name) throws Exception
	{
		Method m = phone.type("Board").getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(phone.get("CMIDlet", "winManager"));
	}

	@Test
	public void resumeGoesThroughThePauseDialogBack() throws Exception
	{
		Phone.clearRecords();
		Phone phone = Phone.start();
		phone.soundOff();
		// On the title, which leaves on any key event (44); a resume posts 44 too.
		MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
		access.pauseApp();
		Thread.sleep(200);
		access.startApp();
		phone.waitScreen(23);
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(1);

		phone.toMainMenu("2");
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(46);
		notify(phone, "hideNotify");
		// Hidden, a track is only remembered, for the resume to play.
		phone.call("Sound", "play", new Class<?>[] { int.class, int.class }, 4, -1);
		assertEquals(4, phone.get("Sound", "currentTrack"));
		assertNull(phone.get("Sound", "player"));
		// A resume on a dialog keeps that dialog and opens no pause dialog over it.
		notify(phone, "showNotify");
		Thread.sleep(500);
		assertEquals(46, phone.screen());
		phone.press(Phone.SOFT_RIGHT);
		phone.waitScreen(2);
		// Shown with the sound off, a request is not even remembered.
		phone.call("Sound", "play", new Class<?>[] { int.class, int.class }, 5, -1);
		assertEquals(4, phone.get("Sound", "currentTrack"));
		phone.stop();
	}

	@Test
	public void pauseOverTheGameMenuAtItsRewindFrame() throws Exception
	{
		Phone.clearRecords();
		Phone phone = Phone.start();
		phone.toGameMenu("2");
		// The option overlay (pane 19) cycles frames 0-2, 150 ms each. Paused on frame 1, the resume
		// pass steps it to its rewind frame 2, which stands at -1, just before the pause dialog holds it.
		for (int frame = 0; frame < 2; frame++)
		{
			for (int i = 0; i < 200 && phone.frame(19) != frame; i++)
			{
				Thread.sleep(5);
			}
		}
		MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
		access.pauseApp();
		assertEquals(1, phone.frame(19));
		Thread.sleep(200);
		access.startApp();
		phone.waitScreen(23);
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(10);
		phone.stop();
	}
}
