import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The two-player quiz (game menu item 1), played by keys: second name (33), two rounds of 15
 * questions (11) with their analyses (12) and the "next player?" question (13), the combined
 * result (14), the verdict (15) and the saved history (17), read again after a restart.
 */
public class TwoPlayerTest
{
	private Phone phone;

	@Test
	public void verdictFollowsTheAnswersAndHistoryOutlivesARestart() throws Exception
	{
		Phone.clearRecords();
		phone = Phone.start();
		phone.toGameMenu("23");
		phone.press(Phone.DOWN);
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(35);
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(33);
		phone.press('4');
		phone.press('5');
		phone.press(Phone.SOFT_LEFT);

		// Player one mostly picks answer 0, player two mostly answer 2; answer 2 leads overall.
		answer(0, 8);
		// Round one has 8 + 7 = 15 answers, most of them answer 0.
		answer(1, 7);
		phone.waitScreen(12);
		assertEquals(text(406), text(21, 1));
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(13);
		phone.press(Phone.SOFT_LEFT);
		answer(0, 2);
		// Round two has 2 + 13 = 15 answers. Over both rounds answer 0 has 10, answer 1 has 7 and
		// answer 2 has 13.
		answer(2, 13);
		phone.waitScreen(12);
		assertEquals(text(629), text(21, 1));
		phone.press(Phone.SOFT_LEFT);
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(14);
		assertEquals(text(44), text(28, 0));
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(15);
		assertEquals(text(47), text(29, 0));
		Thread.sleep(500); // the verdict pane runs out (2 x 200 ms) before it gives the soft keys
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(17);
		phone.stop();

		// A fresh start can see the verdict only through the records stored before stop.
		phone = Phone.start();
		phone.toGameMenu("23");
		phone.press(Phone.UP);
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(16);
		phone.waitFrame(30, 21);
		phone.press(Phone.UP);
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(17);
		String names = row(0);
		assertTrue(names, names.startsWith("AD") && names.endsWith("GJ"));
		assertEquals(text(47), row(1));
		// Only one game was played, so the names of a second row are empty.
		assertEquals("", row(2));
		phone.stop();
	}

	/** Answers the next questions with the given answer (0..2), chosen with the left/right keys. */
	private void answer(int choice, int questions) throws Exception
	{
		for (int q = 0; q < questions; q++)
		{
			phone.waitScreen(11);
			// answerIndex counts from 1, so shown runs 0..2 like choice.
			int shown = ((Byte) phone.get("Config", "answerIndex")).intValue() - 1;
			if (shown != choice)
			{
				// RIGHT steps one forward with wrap. With three answers the only other one is one
				// step back, reached by a single LEFT.
				phone.press((shown + 1) % 3 == choice ? Phone.RIGHT : Phone.LEFT);
			}
			phone.press(Phone.SOFT_LEFT);
		}
	}

	private String text(int id) throws Exception
	{
		return new String((byte[]) phone.call("ResourceCache", "getBytes", new Class<?>[] { int.class }, id));
	}

	/** The n-th text element of a pane, as shown. */
	private String text(int pane, int n) throws Exception
	{
		return shown(phone.call("Board", "elementOfType", new Class<?>[] { int.class, byte.class, int.class }, phone.slot(pane), (byte) 5, n));
	}

	/** The n-th registered text of the history pane 49 (two a row: names, verdict). */
	private String row(int n) throws Exception
	{
		return shown(phone.call("Board", "child", new Class<?>[] { int.class, int.class }, phone.slot(49), n));
	}

	private static String shown(Object widget) throws Exception
	{
		// getDeclaredField looks only at the widget's own class, so text must be declared there,
		// not inherited.
		Field text = widget.getClass().getDeclaredField("text");
		text.setAccessible(true);
		return new String((byte[]) text.get(widget));
	}
}
