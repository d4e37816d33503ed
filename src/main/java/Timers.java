/**
 * Pool of 15 timers (ids 0-14). A timer that expires posts its event through Events.post;
 * one-shot timers are then freed, repeating ones start over. Ids outside 0-14 are ignored.
 */
public final class Timers
{
	// state of each id: 0 = free, 1 = allocated but not counting (new, paused or stopped), 2 = running
	private static byte[] states = new byte[15];
	private static int[] durations = new int[15];
	private static int[] events = new int[15];
	private static boolean[] repeating = new boolean[15];
	private static int[] elapsed = new int[15];
	private static long lastTick = System.currentTimeMillis();

	/**
	 * Takes the lowest free id without starting it. Returns -1 when all 15 are in use.
	 */
	public static int create(int ms, int event, boolean repeat)
	{
		for (int id = 0; id < 15; id++)
		{
			if (states[id] == 0)
			{
				states[id] = 1;
				durations[id] = ms;
				events[id] = event;
				repeating[id] = repeat;
				elapsed[id] = 0;
				return id;
			}
		}
		// Every other method ignores -1, since it lies outside 0-14.
		return -1;
	}

	public static int create(int ms, int event, int mode)
	{
		return create(ms, event, mode != 0);
	}

	/**
	 * Runs the timer for its full duration; a freed id is re-armed with its old duration and event.
	 */
	public static void start(int id)
	{
		reset(id, true);
	}

	public static void pause(int id)
	{
		if (id >= 0 && id < 15 && states[id] == 2)
		{
			states[id] = 1;
		}
	}

	// continues from the time already elapsed
	public static void resume(int id)
	{
		if (id >= 0 && id < 15 && states[id] == 1)
		{
			states[id] = 2;
		}
	}

	// The next tick adds the time since the last tick, so that part (capped as in tick) is
	// taken off here: the full duration counts from this call.
	public static void reset(int id)
	{
		if (id >= 0 && id < 15)
		{
			// Example: if the last tick was 50 ms ago, elapsed becomes -50. The next tick adds 50
			// + t, which leaves t.
			elapsed[id] = (int) -Math.min(System.currentTimeMillis() - lastTick, 200L);
		}
	}

	public static void reset(int id, boolean run)
	{
		if (id >= 0 && id < 15)
		{
			reset(id);
			states[id] = run ? (byte) 2 : (byte) 1;
		}
	}

	public static void cancel(int id)
	{
		if (id >= 0 && id < 15)
		{
			// Only the state is cleared, so start can re-arm the id with its old duration and
			// event.
			states[id] = 0;
		}
	}

	public static void cancelAll()
	{
		for (int id = 0; id < 15; id++)
		{
			states[id] = 0;
		}
	}

	/**
	 * Bit i is set unless timer i is running; bits 15-31 are always set.
	 */
	public static int idleMask()
	{
		int mask = -1;
		for (int id = 0; id < 15; id++)
		{
			if (states[id] == 2)
			{
				mask &= ~(1 << id);
			}
		}
		return mask;
	}

	/**
	 * Stops every running timer, keeping it allocated, so none fires while an overlay is shown.
	 * The argument is not used.
	 */
	public static void pauseAll(int ms)
	{
		for (int id = 0; id < 15; id++)
		{
			if (states[id] == 2)
			{
				states[id] = 1;
			}
		}
	}

	/**
	 * Advances the running timers by the time since the last tick, at most 200 ms, so timers
	 * freeze while the loop is not ticking instead of all firing at once.
	 */
	public static void tick()
	{
		long now = System.currentTimeMillis();
		int delta = (int) Math.min(now - lastTick, 200L);
		lastTick = now;
		for (int id = 0; id < 15; id++)
		{
			// The add only happens for a running timer, because && skips it otherwise. Overshoot
			// is dropped: a 100 ms repeating timer with 30 ms ticks fires at 120, then at 240.
			if (states[id] == 2 && (elapsed[id] += delta) >= durations[id])
			{
				Events.post(events[id]);
				elapsed[id] = 0;
				if (!repeating[id])
				{
					// The freed id can be handed out again by the next create.
					states[id] = 0;
				}
			}
		}
	}
}
