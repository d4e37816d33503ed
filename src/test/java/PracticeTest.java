import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Game menu item 2, practice: darts alone (19) and as a duel (29), then memory (20), each played
 * to its end by keys. The dart cursors are stopped where the layout puts them, on the bull's eye,
 * so every throw scores 50.
 */
public class PracticeTest
{
	Phone phone;

	@Test
	public void dartsDuelAndMemory() throws Exception
	{
		Phone.clearRecords();
		phone = Phone.start();
		phone.toGameMenu("23");
		phone.set("Config", "aimStepX", 0);
		phone.set("Config", "aimStepY", 0);

		// single player: 301 counts down by the 50 of each throw; the throw that reaches 0 wins
		menu(10, Phone.DOWN, Phone.DOWN);
		menu(27);
		phone.waitScreen(35);
		phone.press(Phone.SOFT_LEFT);
		menu(28);
		phone.waitScreen(19);
		throwDart();
		assertEquals(251, config("soloPointsLeft"));
		assertEquals(29, config("soloDartsLeft"));
		phone.set("Config", "soloPointsLeft", 50);
		throwDart();
		phone.waitScreen(34);
		assertEquals(20000, ((int[]) phone.get("SaveData", "dartsScores"))[0]);
		assertEquals(1, config("scoreTableIndex"));

		// duel: the turn passes after three darts; reaching 0 ends it, and the dialog restarts it
		phone.press(Phone.SOFT_RIGHT);
		phone.waitScreen(16);
		phone.press(Phone.SOFT_RIGHT);
		phone.waitScreen(10);
		menu(10);
		menu(27);
		phone.waitScreen(35);
		phone.press(Phone.SOFT_LEFT);
		menu(28, Phone.DOWN);
		phone.waitScreen(29);
		Thread.sleep(1500);
		for (int i = 0; i < 3; i++)
		{
			assertEquals(Boolean.TRUE, phone.get("Config", "playerOneTurn"));
			throwDart();
		}
		assertEquals(Boolean.FALSE, phone.get("Config", "playerOneTurn"));
		assertEquals(151, config("playerOnePointsLeft"));
		phone.set("Config", "playerTwoPointsLeft", 50);
		throwDart();
		assertEquals(0, config("playerTwoPointsLeft"));
		Thread.sleep(1500);
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(37);
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(29);
		assertEquals(301, config("playerTwoPointsLeft"));
		assertEquals(Boolean.TRUE, phone.get("Config", "playerOneTurn"));
		Thread.sleep(1500);

		// memory, last round: a perfect run adds the round's 1000 and a 3500 bonus
		phone.press(Phone.SOFT_RIGHT);
		phone.waitScreen(31);
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(10);
		menu(10);
		phone.waitScreen(27);
		phone.set("Config", "memoryRound", (byte) 9);
		phone.set("Config", "introCountdown", (byte) -1);
		phone.set("Config", "memorySequence", new byte[] { 0, 0, 1, 1, 2, 2, 0, 0, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 });
		menu(27, Phone.DOWN);
		phone.waitScreen(35);
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(20);
		// the digits reach the game only, not the name field of screen 7
		assertEquals(0, ((int[]) phone.get("Events", "subscriberCounts"))[5]);
		waitFor(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return config("playbackIndex") > 9;
			}
		}, 15000);
		Thread.sleep(300);
		byte[] sequence = (byte[]) phone.get("Config", "memorySequence");
		for (int i = 0; i < 10; i++)
		{
			phone.press(new int[] { '5', '2', '1' }[sequence[i]]);
			final int pressed = i + 1;
			waitFor(new Callable<Boolean>()
			{
				public Boolean call() throws Exception
				{
					return config("inputIndex") == pressed;
				}
			}, 2000);
			Thread.sleep(100);
		}
		phone.waitScreen(34);
		assertEquals(4500, ((int[]) phone.get("SaveData", "memoryScores"))[0]);
		assertEquals(2, config("scoreTableIndex"));
		phone.stop();
	}

	int config(String name) throws Exception
	{
		return ((Number) phone.get("Config", name)).intValue();
	}

	/** Waits for a list screen's intro (pane 17 or 26 at its loop frame), moves with the keys given, then selects. */
	void menu(int screen, int... keys) throws Exception
	{
		phone.waitScreen(screen);
		phone.waitFrame(screen == 10 ? 17 : 26, screen == 10 ? 23 : 15);
		for (int key : keys)
		{
			phone.press(key);
		}
		phone.press(Phone.SOFT_LEFT);
	}

	/** Throws once the game takes a throw, and waits for the dart to land and the turn to settle. */
	void throwDart() throws Exception
	{
		final Callable<Boolean> ready = new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return phone.get("Config", "canThrow") == Boolean.TRUE;
			}
		};
		waitFor(ready, 5000);
		Thread.sleep(300);
		phone.press(Phone.SOFT_LEFT);
		waitFor(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return ready.call() || phone.get("Config", "inputLocked") == Boolean.TRUE;
			}
		}, 5000);
		Thread.sleep(300);
	}

	static void waitFor(Callable<Boolean> condition, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
