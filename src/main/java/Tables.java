/**
 * Fixed menu texts, image refs and scores used by GameController and Panes. The two classes use
 * different names for the same lists, so each such pair shares one array. Text ids index
 * txt.res; an image ref is the image id plus (frame + 1) << 16.
 */
public final class Tables
{
	/** Image ref of the volume indicator for each volume level 0..3 (image 27, frames 0..3). */
	static final int[] volumeStyles = { 27 | 1 << 16, 27 | 2 << 16, 27 | 3 << 16, 27 | 4 << 16 };
	/**
	 * This is the same array as volumeStyles, not a copy. Entry 0 is 27 | 1 << 16 = 65563, which
	 * is image 27, frame 0.
	 */
	static final int[] backgrounds = volumeStyles;

	/** Labels of the name-entry toggle: [0] the default form, [1] the alternate form. */
	static final int[] toggleTextIds = { 8, 9 };
	static final int[] panelTexts = toggleTextIds;

	/** Game menu: stage mode, two-player mode, practice, high scores. */
	static final int[] gameMenuItems = { 10, 20, 26, 30 };
	static final int[] optionTexts = gameMenuItems;

	/** Practice choice: darts, memory. */
	static final int[] modeItems = { 31, 32 };
	static final int[] firstMenuTexts = modeItems;

	/** Darts choice: single player, duel. */
	static final int[] playItems = { 38, 40 };
	static final int[] secondMenuTexts = playItems;

	/** Score lists: stages, darts, memory, history. */
	static final int[] choiceItems = { 37, 179, 178, 64 };
	static final int[] levelTexts = choiceItems;

	/** Points added after memory round n, 0..9. */
	static final int[] roundScores = { 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000 };

	/**
	 * Main menu items for pane 8: frame 0 (5 items), frame 1 without and with the campaign item
	 * (6 items), frame 2 (7 items). 3 play, 4 links, 13 campaign, 5 sound, 6 help, 15 about,
	 * 16 exit.
	 */
	static final int[] menuType1 = { 3, 5, 6, 15, 16 };
	static final int[] menuType2 = { 3, 4, 5, 6, 15, 16 };
	/**
	 * Same length as menuType2, with campaign item 13 where menuType2 has links item 4.
	 */
	static final int[] menuType3 = { 3, 13, 5, 6, 15, 16 };
	/**
	 * Holds both item 4 and item 13, in that order, after play.
	 */
	static final int[] menuType4 = { 3, 4, 13, 5, 6, 15, 16 };

	/** Joins the pieces of a composed result message. */
	static final byte[] separator = " ".getBytes();

	/** Duel player labels on the darts pane: the two player names. */
	static final int infoLine = 153;
	/**
	 * Label of the second player; infoLine is the first.
	 */
	static final int detailLine = 154;
}
