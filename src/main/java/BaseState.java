/**
 * Screen bookkeeping shared with GameController: the screen ids of the current switch and the
 * dispatch from a screen id to its enter/update handler (GameController implements the handlers).
 */
public abstract class BaseState
{
	short nextScreen;
	/**
	 * Selects the handler in both enterScreen and updateScreen. Screens 3 and 4 are also exempt
	 * from the pause dialog that a resume brings up.
	 */
	short currentScreen;
	short previousScreen;
	// real target kept while a transition screen (4, 18, 26) runs
	short pendingScreen;
	// 5 = no transition
	short transitionScreen;
	// false = only uncover an already-entered screen on the next switch
	boolean rebuildScreen;
	/**
	 * Set by returnToScreen to mark that a switch is pending for the next pass.
	 */
	boolean screenChanged;
	// run the update pass every frame, even without events
	boolean forceUpdate;

	public final int getCurrentScreen()
	{
		return currentScreen;
	}

	/**
	 * Returns to the covered screen id on the next pass without entering it again.
	 */
	void returnToScreen(short id)
	{
		// The covered screen id is stored without a call to enterScreen. Since rebuildScreen is
		// false, its enter handler does not run again and its state stays as it was left.
		nextScreen = id;
		rebuildScreen = false;
		screenChanged = true;
		// Forces the switch to go without a transition screen, even if an earlier changeScreen had
		// set one.
		transitionScreen = 5;
		// Queues event 42 in the queue that Board.dispatchEvents drains, so the switch is noticed
		// on a pass.
		Events.post(42);
	}

	/**
	 * Calls the enter handler of currentScreen, so the caller must set currentScreen first. Each
	 * id 0..46 other than 5 has its own case, and 5 and any id outside that range match nothing,
	 * so nothing is entered for them. For example, currentScreen 23 calls enterPauseDialog. Id 5
	 * is also the value transitionScreen uses for "no transition", which is why no screen is ever
	 * entered under it.
	 */
	void enterScreen()
	{
		switch (currentScreen)
		{
			case 0:
				enterInfoPanel();
				break;
			case 1:
				enterTitle();
				break;
			case 2:
				enterMainMenu();
				break;
			case 3:
				enterSoundSetup();
				break;
			case 4:
				enterLoading();
				break;
			case 6:
				enterSplash();
				break;
			case 7:
				enterNameEntry();
				break;
			case 8:
				enterHelpOrAbout();
				break;
			case 9:
				enterStory();
				break;
			case 10:
				enterGameMenu();
				break;
			case 11:
				enterQuestionRound();
				break;
			case 12:
				enterPlayerVerdict();
				break;
			case 13:
				enterNextPlayerPrompt();
				break;
			case 14:
				enterPairVerdict();
				break;
			case 15:
				enterSummary();
				break;
			case 16:
				enterTableMenu();
				break;
			case 17:
				enterPairHistory();
				break;
			case 18:
				enterTransition();
				break;
			case 19:
				enterDartsSolo();
				break;
			case 20:
				enterMemory();
				break;
			case 21:
				enterStageSelect();
				break;
			case 22:
				enterPuzzle();
				break;
			case 23:
				enterPauseDialog();
				break;
			case 24:
				enterIcons();
				break;
			case 25:
				enterWheel();
				break;
			case 26:
				enterTransitionAgain();
				break;
			case 27:
				enterPracticeMenu();
				break;
			case 28:
				enterDartsMenu();
				break;
			case 29:
				enterDartsDuel();
				break;
			case 30:
				enterFinalResult();
				break;
			case 31:
				enterDialog();
				break;
			case 32:
				enterStageIntro();
				break;
			case 33:
				enterSecondName();
				break;
			case 34:
				enterScoreTable();
				break;
			case 35:
				enterSlides();
				break;
			case 36:
				enterExitDialog();
				break;
			case 37:
				enterRestartDialog();
				break;
			case 38:
				enterQuiz();
				break;
			case 39:
				enterLinks();
				break;
			case 40:
				enterLinkInfo();
				break;
			case 41:
				enterClearTableDialog();
				break;
			case 42:
				enterStoryAgain();
				break;
			case 43:
				enterStageSelectAgain();
				break;
			case 44:
				enterSlidesAgain();
				break;
			case 45:
				enterStageIntroAgain();
				break;
			case 46:
				enterLinkDialog();
				break;
		}
	}

	/**
	 * Runs the resume check and then the update handler of the current screen. The switch reads
	 * currentScreen after any changeScreen call above has returned, so the handler that runs
	 * depends on what changeScreen did to currentScreen. With no resume pending, this is just the
	 * dispatch.
	 */
	void updateScreen()
	{
		// After a resume the game shows the pause dialog, except on screen 3 and on the loading
		// screen 4 before it; on a transition screen the dialog waits until the transition ends, and
		// an open dialog stays as it is. The screen's own update still runs, so timer events of
		// this pass are not lost.
		if (Board.resumePending && currentScreen != 3 && currentScreen != 4)
		{
			// The flag is cleared before the branches, so one resume leads to at most one pause
			// request. On screens 3 and 4 the flag stays set, so the check fires on the first pass
			// after the game leaves them.
			Board.resumePending = false;
			if (currentScreen == 18 || currentScreen == 26)
			{
				// Only a flag is set here; no screen change is made while 18 or 26 is current.
				Config.pauseAfterTransition = true;
			}
			else if (!Panes.isActive((byte) 48))
			{
				// For example, a resume during screen 11 with pane 48 inactive switches to 23 (the
				// pause dialog case of both switches) with transition 5, which means none.
				changeScreen((short) 23, (short) 5);
			}
		}
		// Uses the same id-to-screen mapping as enterScreen, except that id 31 is entered by
		// enterDialog but updated by updateQuitDialog. Handlers pair by id, not by name.
		switch (currentScreen)
		{
			case 0:
				updateInfoPanel();
				break;
			case 1:
				updateTitle();
				break;
			case 2:
				updateMainMenu();
				break;
			case 3:
				updateSoundSetup();
				break;
			case 4:
				updateLoading();
				break;
			case 6:
				updateSplash();
				break;
			case 7:
				updateNameEntry();
				break;
			case 8:
				updateHelpOrAbout();
				break;
			case 9:
				updateStory();
				break;
			case 10:
				updateGameMenu();
				break;
			case 11:
				updateQuestionRound();
				break;
			case 12:
				updatePlayerVerdict();
				break;
			case 13:
				updateNextPlayerPrompt();
				break;
			case 14:
				updatePairVerdict();
				break;
			case 15:
				updateSummary();
				break;
			case 16:
				updateTableMenu();
				break;
			case 17:
				updatePairHistory();
				break;
			case 18:
				updateTransition();
				break;
			case 19:
				updateDartsSolo();
				break;
			case 20:
				updateMemory();
				break;
			case 21:
				updateStageSelect();
				break;
			case 22:
				updatePuzzle();
				break;
			case 23:
				updatePauseDialog();
				break;
			case 24:
				updateIcons();
				break;
			case 25:
				updateWheel();
				break;
			case 26:
				updateTransitionAgain();
				break;
			case 27:
				updatePracticeMenu();
				break;
			case 28:
				updateDartsMenu();
				break;
			case 29:
				updateDartsDuel();
				break;
			case 30:
				updateFinalResult();
				break;
			case 31:
				updateQuitDialog();
				break;
			case 32:
				updateStageIntro();
				break;
			case 33:
				updateSecondName();
				break;
			case 34:
				updateScoreTable();
				break;
			case 35:
				updateSlides();
				break;
			case 36:
				updateExitDialog();
				break;
			case 37:
				updateRestartDialog();
				break;
			case 38:
				updateQuiz();
				break;
			case 39:
				updateLinks();
				break;
			case 40:
				updateLinkInfo();
				break;
			case 41:
				updateClearTableDialog();
				break;
			case 42:
				updateStoryAgain();
				break;
			case 43:
				updateStageSelectAgain();
				break;
			case 44:
				updateSlidesAgain();
				break;
			case 45:
				updateStageIntroAgain();
				break;
			case 46:
				updateLinkDialog();
				break;
		}
	}

	/**
	 * The transitionId 5 means the target is switched to directly. updateScreen relies on this to
	 * open the pause dialog at once.
	 */
	public abstract void changeScreen(short targetId, short transitionId);

	/**
	 * Handlers come in enter/update pairs, one pair per screen id. enterScreen calls the enter
	 * side and updateScreen the update side, and both choose by currentScreen.
	 */
	public abstract void enterInfoPanel();
	public abstract void updateInfoPanel();
	public abstract void enterTitle();
	public abstract void updateTitle();
	public abstract void enterMainMenu();
	public abstract void updateMainMenu();
	public abstract void enterSoundSetup();
	public abstract void updateSoundSetup();
	/**
	 * Screen 4 serves as a transition screen (see pendingScreen), and a resume on it raises no
	 * pause dialog.
	 */
	public abstract void enterLoading();
	public abstract void updateLoading();
	public abstract void enterSplash();
	public abstract void updateSplash();
	public abstract void enterNameEntry();
	public abstract void updateNameEntry();
	public abstract void enterHelpOrAbout();
	public abstract void updateHelpOrAbout();
	public abstract void enterStory();
	public abstract void updateStory();
	public abstract void enterGameMenu();
	public abstract void updateGameMenu();
	public abstract void enterQuestionRound();
	public abstract void updateQuestionRound();
	public abstract void enterPlayerVerdict();
	public abstract void updatePlayerVerdict();
	public abstract void enterNextPlayerPrompt();
	public abstract void updateNextPlayerPrompt();
	public abstract void enterPairVerdict();
	public abstract void updatePairVerdict();
	public abstract void enterSummary();
	public abstract void updateSummary();
	public abstract void enterTableMenu();
	public abstract void updateTableMenu();
	public abstract void enterPairHistory();
	public abstract void updatePairHistory();
	/**
	 * Screens 18 and 26 are the transition screens during which a resume only sets
	 * Config.pauseAfterTransition.
	 */
	public abstract void enterTransition();
	public abstract void updateTransition();
	public abstract void enterDartsSolo();
	public abstract void updateDartsSolo();
	public abstract void enterMemory();
	public abstract void updateMemory();
	public abstract void enterStageSelect();
	public abstract void updateStageSelect();
	public abstract void enterPuzzle();
	public abstract void updatePuzzle();
	public abstract void enterPauseDialog();
	public abstract void updatePauseDialog();
	public abstract void enterIcons();
	public abstract void updateIcons();
	public abstract void enterWheel();
	public abstract void updateWheel();
	public abstract void enterTransitionAgain();
	public abstract void updateTransitionAgain();
	public abstract void enterPracticeMenu();
	public abstract void updatePracticeMenu();
	public abstract void enterDartsMenu();
	public abstract void updateDartsMenu();
	public abstract void enterDartsDuel();
	public abstract void updateDartsDuel();
	public abstract void enterFinalResult();
	public abstract void updateFinalResult();
	/**
	 * enterDialog and updateQuitDialog together serve screen 31.
	 */
	public abstract void enterDialog();
	public abstract void updateQuitDialog();
	public abstract void enterStageIntro();
	public abstract void updateStageIntro();
	public abstract void enterSecondName();
	public abstract void updateSecondName();
	public abstract void enterScoreTable();
	public abstract void updateScoreTable();
	public abstract void enterSlides();
	public abstract void updateSlides();
	public abstract void enterExitDialog();
	public abstract void updateExitDialog();
	public abstract void enterRestartDialog();
	public abstract void updateRestartDialog();
	public abstract void enterQuiz();
	public abstract void updateQuiz();
	public abstract void enterLinks();
	public abstract void updateLinks();
	public abstract void enterLinkInfo();
	public abstract void updateLinkInfo();
	public abstract void enterClearTableDialog();
	public abstract void updateClearTableDialog();
	public abstract void enterStoryAgain();
	public abstract void updateStoryAgain();
	public abstract void enterStageSelectAgain();
	public abstract void updateStageSelectAgain();
	public abstract void enterSlidesAgain();
	public abstract void updateSlidesAgain();
	public abstract void enterStageIntroAgain();
	public abstract void updateStageIntroAgain();
	/**
	 * Id 46 is the highest id dispatched. A new screen needs a case in both switches as well as a
	 * pair here. ResGen writes 47 screen records (0..46) to fsm.res, so the id range here and
	 * there must match.
	 */
	public abstract void enterLinkDialog();
	public abstract void updateLinkDialog();
}
