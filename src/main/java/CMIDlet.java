import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the window manager and the game thread, and passes pause/resume/exit to
 * them. midletState 2 ends the game loop.
 */
public class CMIDlet extends MIDlet
{
	public static CMIDlet theMIDlet;
	public static Board winManager;
	public static int midletState;

	public CMIDlet()
	{
		theMIDlet = this;
	}

	protected void startApp()
	{
		if (winManager == null)
		{
			// The window manager must exist before GameController is created, which reads it.
			winManager = new Board();
			Display.getDisplay(this).setCurrent(winManager);
			midletState = 1;
			// This thread starts only once. After that winManager is set, so every later startApp
			// takes the resume path below.
			new Thread(GameController.getInstance()).start();
			return;
		}
		// Resume: the loop restarts the music and the next update opens the pause dialog. The Board
		// stays the current screen; setting it again makes MicroEmulator hide it after the show.
		Board.suspended = false;
		Board.resumePending = true;
		Board.soundRestartPending = true;
		Board.soundRestartArmed = false;
		midletState = 1;
		// An event no screen reads, so a pass runs without acting as a key.
		Events.post(43);
	}

	protected void pauseApp()
	{
		Board.suspended = true;
	}

	public void destroyApp(boolean unconditional)
	{
		// Setting state 2 before stopping the sound lets the game loop see the end even while the
		// shutdown is still running.
		midletState = 2;
		Sound.stop(true);
		notifyDestroyed();
	}
}
