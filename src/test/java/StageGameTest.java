import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stage game (game menu item 0), driven by keys: stage select, quiz, the wheel, stage result,
 * final score and score table; then each other mini-game from its start to the stage result
 * (32), and back through the quit dialog (31) to the game menu (10).
 */
public class StageGameTest
{
	private static Phone phone;

	@BeforeClass
	public static void toGameMenu() throws Exception
	{
		Phone.clearRecords();
		phone = Phone.start();
		phone.toGameMenu("2");
		// The score counts up in 5 ms steps instead of 20 ms.
		phone.set("Config", "fastScoreCount", true);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		phone.stop();
	}

	@Test
	public void threeStagesPickedQuizScoredWheelPlayedScoreSaved() throws Exception
	{
		toMenu();
		phone.waitFrame(17, 23);
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(35);
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(35);
		assertEquals(98, num("slideTextId"));
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(21);
		// With the sound off, the first entry asks to turn it on; "no" goes back, entry picked.
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(31);
		until(() -> phone.frame(48) == 2);
		phone.press(Phone.SOFT_RIGHT);
		phone.waitScreen(21);
		phone.press(Phone.DOWN);
		phone.press(Phone.SOFT_LEFT);
		assertEquals("[0, 1, -1]", picks());
		phone.press(Phone.SOFT_LEFT); // undo
		assertEquals("[0, -1, -1]", picks());
		phone.press(Phone.SOFT_LEFT);
		phone.press(Phone.DOWN);
		phone.press(Phone.SOFT_LEFT);
		assertEquals("[0, 1, 2]", picks());
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(35);
		phone.press(Phone.SOFT_LEFT);
		// Answers 3, 1, 2 of the first stage's quiz: votes 2, 0, 1 give 5000, 1000, 2000 on 38.
		int[] answers = { 3, 1, 2 }, points = { 5000, 1000, 2000 };
		for (int q = 0, total = 0; q < 3; q++)
		{
			until(() -> phone.screen() == 38 && !flag("inputLocked"));
			while (num("answerIndex") != answers[q])
			{
				phone.press(Phone.RIGHT);
			}
			phone.press(Phone.SOFT_LEFT);
			assertEquals(total += points[q], num("score"));
		}
		phone.waitScreen(35);
		assertEquals(104, num("slideTextId")); // the first stage's game: the wheel
		phone.set("Config", "wheelIndex", (byte) 2); // as an earlier wheel game left it
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(25);
		assertEquals(0, num("wheelIndex")); // the note shown first is the one picked
		// The wheel: the lowest of the three notes gives 20000, the highest 5000.
		phone.set("Config", "wheelValues", new int[] { 147, 145, 150 });
		phone.press(Phone.LEFT);
		assertEquals(2, num("wheelIndex"));
		assertEquals(5000, call("GameLogic", "evaluateChoice"));
		while (num("wheelIndex") != 1)
		{
			phone.press(Phone.RIGHT);
		}
		assertEquals(20000, call("GameLogic", "evaluateChoice"));
		// A pick in the pass that ends the arrow animation is dropped.
		until(() -> !((Boolean) phone.get("GameController", "arrowAnimating")).booleanValue());
		phone.press(Phone.SOFT_LEFT);
		phone.press(Phone.SOFT_LEFT); // again while the score counts: nothing more is added
		endStage(28000, 20000);
		// The other two stages' games have tests of their own.
		phone.set("Config", "stageIndex", (byte) 3);
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(30);
		assertEquals(899, field(call("Board", "child", phone.slot(25), 2), "textId")); // under 50000
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(34);
		assertEquals(28000, ((int[]) phone.get("SaveData", "stageScores"))[0]);
		assertEquals("A", new String(((byte[][]) phone.get("SaveData", "stageNames"))[0]).trim());
	}

	@Test
	public void iconsFillTheStoryAndTheGainIsCapped() throws Exception
	{
		startGame(1, 24);
		// Word choice c has vote c: 500, 1000, 2000. One poor choice, eleven best: 22500 > 20000.
		for (int i = 0; i < 12; i++)
		{
			int want = i == 1 ? 0 : 2;
			while (num("iconOption") != want)
			{
				phone.press(want == 2 ? Phone.LEFT : Phone.RIGHT);
			}
			int before = num("score");
			phone.press(Phone.SOFT_LEFT);
			assertEquals(want == 2 ? 2000 : 500, num("score") - before);
		}
		until(() -> phone.frame(43) == 3);
		StringBuilder story = new StringBuilder(text(num("storyTemplateId")).substring(0, 5));
		for (int id : (int[]) phone.get("Config", "chosenTextIds"))
		{
			story.append(text(id)).append(' ');
		}
		assertEquals(story.toString().trim(), new String((byte[]) field(call("Board", "elementOfType", phone.slot(43), (byte) 5, 0), "text")));
		phone.press(Phone.SOFT_LEFT);
		endStage(20000, 20000);
	}

	@Test
	public void dartsBullMissAndCheckout() throws Exception
	{
		// Still cursors, so the aim stays where the test puts it.
		phone.set("Config", "aimStepX", 0);
		phone.set("Config", "aimStepY", 0);
		startGame(2, 19);
		throwAt(120, 151); // bull
		assertEquals(251, num("soloPointsLeft"));
		throwAt(28, 243); // off the board
		assertEquals(251, num("soloPointsLeft"));
		phone.set("Config", "soloPointsLeft", 50); // skip to the checkout
		throwAt(120, 151);
		assertEquals(0, num("soloPointsLeft"));
		assertEquals(27, num("soloDartsLeft"));
		assertEquals(59, field(call("Board", "child", phone.slot(37), 0), "textId"));
		endStage(20000, 20000);
		phone.set("Config", "aimStepX", 3);
		phone.set("Config", "aimStepY", 5);
		// Back opens the quit dialog; yes returns to the game menu.
		phone.press(Phone.SOFT_RIGHT);
		phone.waitScreen(31);
		until(() -> phone.frame(48) == 2);
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(10);
	}

	@Test
	public void memoryRightRoundWrongRoundAndEnd() throws Exception
	{
		toMenu();
		phone.set("Config", "introCountdown", (byte) 0); // no 3-2-1 countdown
		startGame(3, 20);
		round(true);
		assertEquals(100, num("score"));
		// The second round, played back, becomes the last; a wrong key ends it.
		until(() -> num("memoryRound") == 1 && phone.screen() == 20 && num("playbackIndex") > 1);
		phone.set("Config", "memoryRound", (byte) 9);
		phone.set("Config", "playbackIndex", (byte) 10);
		round(false);
		assertEquals(10, num("memoryRound"));
		// Not perfect and under 1000 gained in all: raised to 1000; 100 was counted before.
		endStage(1000, 900);
	}

	@Test
	public void puzzleUndoAWrongRowThenSolve() throws Exception
	{
		startGame(4, 22);
		int[] order = (int[]) phone.get("Config", "tileWordIndex");
		int wrong = order[num("selectedTile")] != 0 ? num("selectedTile") : (num("selectedTile") + 1) % order.length;
		place(wrong);
		assertEquals(wrong, ((int[]) phone.get("Config", "placedTiles"))[0]);
		press(Phone.SOFT_RIGHT, () -> num("placedCount") == 0); // undo
		assertEquals(-1, ((int[]) phone.get("Config", "placedTiles"))[0]);
		for (int j = 0; j < order.length; j++)
		{
			for (int k = 0; k < order.length; k++)
			{
				if (order[k] == j)
				{
					place(k);
				}
			}
		}
		assertTrue(num("puzzleSecondsLeft") < 125); // the clock runs
		press(Phone.SOFT_LEFT, () -> flag("inputLocked")); // done
		endStage(20000, 20000);
	}

	/** From the game menu to the first stage's game (as its intro slide opens it), no score yet. */
	private static void startGame(int game, int screen) throws Exception
	{
		toMenu();
		phone.set("Config", "score", 0);
		phone.set("Config", "stageChoices", new int[] { game, (game + 1) % 5, (game + 2) % 5 });
		phone.set("Config", "stageIndex", (byte) 1);
		call("GameController", "changeScreen", (short) screen, (short) 18);
		phone.waitScreen(screen);
	}

	private static void toMenu() throws Exception
	{
		if (phone.screen() != 10)
		{
			call("GameController", "changeScreen", (short) 10, (short) 26);
			phone.waitScreen(10);
		}
	}

	/** The score and the last counted gain on the stage result. */
	private static void endStage(int score, int counted) throws Exception
	{
		phone.waitScreen(32);
		assertEquals(score, num("score"));
		assertEquals(counted, num("lastGain"));
	}

	private static void throwAt(int x, int y) throws Exception
	{
		int pane = phone.slot(38);
		Object v = call("Board", "elementOfType", pane, (byte) 3, 2), h = call("Board", "elementOfType", pane, (byte) 3, 3);
		Method moveTo = phone.type("Drawable").getDeclaredMethod("moveTo", int.class, int.class);
		moveTo.setAccessible(true);
		moveTo.invoke(h, x - 3, field(field(h, "bounds"), "top"));
		moveTo.invoke(v, field(field(v, "bounds"), "left"), y - 3);
		phone.press(Phone.SOFT_LEFT);
		until(() -> flag("canThrow") || flag("inputLocked"));
	}

	/** Waits for the playback, then keys the sequence in, or a wrong first key. */
	private static void round(boolean right) throws Exception
	{
		until(() -> num("playbackIndex") > num("memoryRound"));
		byte[] seq = (byte[]) phone.get("Config", "memorySequence");
		for (int i = 0, n = num("memoryRound"); i <= n; i++)
		{
			int key = "521".charAt(right ? seq[i] : (seq[i] + 1) % 3);
			phone.press(key);
			Thread.sleep(300);
			if (!right)
			{
				break;
			}
		}
	}

	/** Moves the selection to row k, then flashes and places it. */
	private static void place(int k) throws Exception
	{
		while (num("selectedTile") != k)
		{
			phone.press(Phone.DOWN);
		}
		int placed = num("placedCount");
		press(Phone.SOFT_LEFT, () -> num("placedCount") == placed + 1);
	}

	/**
	 * A key that lands while the loop is inside a screen update, past the handler's test, is
	 * dropped with the pass's events; such a key is pressed again.
	 */
	private static void press(int key, Callable<Boolean> done) throws Exception
	{
		for (int i = 0; i < 3 && !done.call(); i++)
		{
			phone.press(key);
			for (int t = 0; t < 20 && !done.call(); t++)
			{
				Thread.sleep(50);
			}
		}
		assertTrue(done.call());
	}

	private static String picks() throws Exception
	{
		return Arrays.toString((int[]) phone.get("Config", "stageChoices"));
	}

	private static void until(Callable<Boolean> c) throws Exception
	{
		for (int i = 0; i < 200 && !c.call(); i++)
		{
			Thread.sleep(50);
		}
		assertTrue(c.call());
	}

	private static int num(String name) throws Exception
	{
		return ((Number) phone.get("Config", name)).intValue();
	}

	private static boolean flag(String name) throws Exception
	{
		return ((Boolean) phone.get("Config", name)).booleanValue();
	}

	private static String text(int id) throws Exception
	{
		return new String((byte[]) call("ResourceCache", "getBytes", id));
	}

	private static Object field(Object o, String name) throws Exception
	{
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			}
			catch (NoSuchFieldException e)
			{
			}
		}
	}

	/** Calls a static method of a game class (or the controller's), primitive arguments only. */
	private static Object call(String cls, String name, Object... args) throws Exception
	{
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++)
		{
			types[i] = (Class<?>) args[i].getClass().getField("TYPE").get(null);
		}
		return phone.call(cls, name, types, args);
	}
}
