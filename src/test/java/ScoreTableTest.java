import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/**
 * The score tables: GameLogic's inserts keep each table in order, SaveData's 255-byte record
 * brings all four tables back after a restart, and the reset dialog clears the table shown.
 */
public class ScoreTableTest
{
	Phone phone;

	void insert(String name, int score, String method, Object... table) throws Exception
	{
		phone.set("Config", "playerName", name.getBytes());
		phone.set("Config", "score", score);
		phone.call("GameLogic", method, table.length == 0 ? new Class<?>[0] : new Class<?>[] { byte.class }, table);
	}

	/** The table as name:score pairs, names trimmed of the padding and zero bytes. */
	String table(String names, String scores) throws Exception
	{
		byte[][] n = (byte[][]) phone.get("SaveData", names);
		int[] s = (int[]) phone.get("SaveData", scores);
		String result = "";
		for (int i = 0; i < 5; i++)
		{
			result += new String(n[i]).replace('\0', ' ').trim() + ":" + s[i] + " ";
		}
		return result;
	}

	String tables() throws Exception
	{
		return table("stageNames", "stageScores") + "| " + table("dartsNames", "dartsScores") + "| " + table("memoryNames", "memoryScores") + "| "
				+ table("historyNames", "historyVerdicts");
	}

	/** The text of the score table pane's n-th registered element. */
	String cell(int n) throws Exception
	{
		Object w = phone.call("Board", "child", new Class<?>[] { int.class, int.class }, phone.slot(50), n);
		java.lang.reflect.Field f = w.getClass().getDeclaredField("text");
		f.setAccessible(true);
		return new String((byte[]) f.get(w));
	}

	/** From the sound question through the game menu's item 3 and the chooser's first table. */
	void toLevelTable() throws Exception
	{
		phone.toGameMenu("2");
		for (int i = 0; i < 3; i++)
		{
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(16);
		phone.waitFrame(30, 21);
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(34);
	}

	@Test
	public void scoresKeepTheirOrderSurviveARestartAndReset() throws Exception
	{
		Phone.clearRecords();
		phone = Phone.start();
		insert("AA", 300, "insertStageScore");
		insert("BB", 500, "insertStageScore");
		insert("CC", 300, "insertStageScore");
		insert("DD", 70000, "insertPracticeScore", (byte) 0);
		insert("EE", 123456789, "insertPracticeScore", (byte) 1);
		phone.set("Config", "secondPlayerName", "FF".getBytes());
		((int[]) phone.get("Config", "resultCodes"))[2] = 48;
		phone.call("GameLogic", "addPairHistoryEntry", new Class<?>[0]);
		String saved = tables();
		// Higher scores first; an equal score goes below the one already there.
		assertEquals("BB:500 AA:300 CC:300 :0 :0 | DD:70000 :0 :0 :0 :0 | EE:123456789 :0 :0 :0 :0 | EE     FF:48 :0 :0 :0 :0 ",
				saved);
		ClassLoader before = phone.loader;
		phone.stop();

		phone = Phone.start();
		assertNotSame(before, phone.loader);
		assertEquals(saved, tables());
		toLevelTable();
		assertEquals("1 BB 500", cell(0) + " " + cell(1) + " " + cell(2));
		assertEquals("3 CC 300", cell(6) + " " + cell(7) + " " + cell(8));
		// Down moves the marker to the page's last row, then pages on.
		for (int i = 0; i < 3; i++)
		{
			phone.press(Phone.DOWN);
		}
		assertEquals("2 AA 300", cell(0) + " " + cell(1) + " " + cell(2));

		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(41);
		Thread.sleep(1000);
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(34);
		assertEquals("2  ", cell(0) + " " + cell(1) + " " + cell(2));
		phone.stop();

		phone = Phone.start();
		assertEquals(":0 :0 :0 :0 :0 | " + saved.substring(saved.indexOf("DD")), tables());
		phone.stop();
	}
}
