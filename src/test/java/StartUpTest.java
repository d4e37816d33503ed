import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Start-up by keys: sound question, title, splash, name entry, main menu and exit.
 */
public class StartUpTest
{
	@Test
	public void namedPlayerReachesTheMenuAndExits() throws Exception
	{
		Phone.clearRecords();
		Phone phone = Phone.start();
		// Let the volume bar appear (event 71) before the keys, or a key in that pass is dropped.
		phone.waitVolumeBar();

		// Sound question: right and left move the volume; OK at 0 leaves the sound off.
		int volume = num(phone.get("Sound", "volumeIndex"));
		phone.press(Phone.RIGHT);
		assertEquals(volume + 1, num(phone.get("Sound", "volumeIndex")));
		// After RIGHT the index is volume + 1, so volume + 1 presses of LEFT bring it to 0. For
		// example, from 3, RIGHT gives 4 and four LEFTs give 0.
		for (int i = 0; i <= volume; i++)
		{
			phone.press(Phone.LEFT);
		}
		assertEquals(0, num(phone.get("Sound", "volumeIndex")));
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(1);
		assertFalse((Boolean) phone.get("Board", "soundOn"));

		// Title: any key; splash: OK.
		phone.toNameEntry();

		// A blank name is refused.
		phone.press(Phone.SOFT_LEFT);
		// The screen stays 7, so there is no change to wait for; a fixed pause lets the key be
		// handled first.
		Thread.sleep(300);
		assertEquals(7, phone.screen());
		assertEquals(0, ((byte[]) phone.get("Config", "playerName")).length);

		// Multi-tap: 5 5 5 = L, 2 = a, 9 9 9 = y. Down moves to the form toggle, right flips it.
		for (char key : "5552999".toCharArray())
		{
			phone.press(key);
		}
		phone.press(Phone.DOWN);
		assertEquals(1, num(phone.get("Config", "nameEntryFocus")));
		phone.press(Phone.RIGHT);
		phone.press(Phone.UP);
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(2);
		assertEquals("Lay", new String((byte[]) phone.get("Config", "playerName")));
		assertTrue((Boolean) phone.get("Config", "altTextForm"));

		// Menu cursor: down and up, and up from the first item wraps to the last, Exit.
		assertEquals(0, num(phone.get("Config", "mainMenuIndex")));
		phone.press(Phone.DOWN);
		assertEquals(1, num(phone.get("Config", "mainMenuIndex")));
		// From item 1, the first UP reaches item 0 and the second wraps to the last item.
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		assertEquals(num(phone.get("Config", "mainMenuSize")) - 1, num(phone.get("Config", "mainMenuIndex")));

		// Exit asks; "no" gives the menu its own soft keys back, so OK opens Exit again.
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(36);
		phone.waitLeftEvent(63);
		phone.press(Phone.SOFT_RIGHT);
		phone.waitScreen(2);
		assertEquals(60, phone.leftEvent());
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(36);
		phone.waitLeftEvent(63);

		// "Yes" ends the game loop.
		phone.press(Phone.SOFT_LEFT);
		// Polls at most 50 times at 50 ms, about 2.5 s, for the state to become 2.
		for (int i = 0; i < 50 && num(phone.get("CMIDlet", "midletState")) != 2; i++)
		{
			Thread.sleep(50);
		}
		assertEquals(2, num(phone.get("CMIDlet", "midletState")));
		// The first pause lets a pass already under way finish; an unchanged counter after a
		// further 300 ms shows no pass ran.
		Thread.sleep(300);
		int passes = num(phone.get("GameController", "frameCounter"));
		Thread.sleep(300);
		assertEquals(passes, num(phone.get("GameController", "frameCounter")));
	}

	private static int num(Object value)
	{
		return ((Number) value).intValue();
	}
}
