/**
 * Core game controller. Runs the main loop, switches screens, keeps up to two
 * overlay levels and holds the setup/update handler of every screen.
 */
public final class GameController extends BaseState implements Runnable
{
	// =================== Shared state ===================
	static Board windowManager = null;
	/**
	 * Singleton holder, created on the first getInstance call. Building it runs the constructor's
	 * resource loading and queues the first screen.
	 */
	private static GameController instance = null;

	// links offered on the links screen
	static String[] links = new String[3];
	/**
	 * Read by updateMemory together with GameLogic.isHighlighted to tell whether a pressed symbol
	 * is still lit. Nothing in this class writes it.
	 */
	public static boolean symbolHighlighted = false;
	/**
	 * Counts passes of the run loop. Only its remainder modulo 8 is used, to space out the calls
	 * that keep the current music track playing.
	 */
	private static int frameCounter = 0;

	// Saved state stack (max 2 levels)
	private static int[] savedHeldMasks;
	/**
	 * These arrays form the overlay stack, indexed by overlayDepth (0 or 1). pushState fills a
	 * slot before incrementing, and popState decrements before reading the same slot. They are
	 * allocated on the first pushState.
	 */
	private static int[] savedTimerMasks;
	private static int[] savedTracks;
	private static int[] savedLoops;
	/**
	 * Unlike the other saved arrays this one is an instance field. It holds the backdrop's hidden
	 * flag per overlay level, so popState can put back exactly what pushState changed.
	 */
	private boolean[] savedBackdropStates;
	/**
	 * Number of pushed overlay levels, from 0 to 2. enterGameMenu forces it to 0 without popping,
	 * which drops the saved levels without restoring anything they saved.
	 */
	private static int overlayDepth;
	/**
	 * One-shot switch read by the next popState. When true, that pop leaves the backdrop as the
	 * overlay set it. popState always resets it to false, so it affects only one pop.
	 */
	public static boolean skipBackdropRestore = false;

	// Link selection state
	private boolean resumeLinkSelection = false;
	/**
	 * Set by updateLinkInfo and enterLinks so that the next updateLinks acts as if left or right
	 * had been pressed once, even with no key event present.
	 */
	private boolean stepLeftPending = false;
	private boolean stepRightPending = false;

	// Arrow animation state
	private int animationTicks = 0;
	/**
	 * Shared by updateLinks, updateWheel and updateSlides. animationTicks counts update calls
	 * since the last arrow press. Once it passes 5 while arrowAnimating is true, the arrows are
	 * reset to their idle state.
	 */
	private boolean arrowAnimating = false;
	/**
	 * 0 means no arrow animation. 1 is left and 2 is right (links, wheel); 3 is up and 4 is down
	 * (slides). While one direction animates, a press in the opposite direction is ignored.
	 */
	private byte scrollDirection = 0;

	// URL state
	public static String campaignUrl = "";
	/**
	 * Both URLs are handed to platformRequest by updateLinkDialog. The campaign URL wins when
	 * Config.hasCampaignUrl is set; the promo URL is used only otherwise.
	 */
	public static String promoUrl = "";

	// =================== Singleton ===================
	public static GameController getInstance()
	{
		// Lazy creation with no locking. The first call builds the controller and its resources;
		// every later call returns the same object.
		if (instance == null)
		{
			instance = new GameController();
		}
		return instance;
	}

	private GameController()
	{
		// Panes gets this controller before anything is loaded. Each record type is then read
		// between its own openStream and closeStream, type 4 first and then type 0, before
		// decodeRecords runs on what was read.
		Panes.init(this);
		ResourceCache.openStream(4);
		ResourceCache.loadType((byte) 4);
		ResourceCache.closeStream(4);
		ResourceCache.openStream(0);
		ResourceCache.loadType((byte) 0);
		ResourceCache.closeStream(0);
		ResourceCache.decodeRecords();
		windowManager = CMIDlet.winManager;
		// Only queues the switch to screen 3 through transition screen 4 by posting event 42.
		// Nothing changes until the first run loop pass sees that event.
		changeScreen((short) 3, (short) 4);
	}

	// =================== Engine internals ===================
	public final void changeScreen(short targetId, short transitionId)
	{
		// Records the target and the transition screen and sets the flags; run acts on them once
		// it sees event 42 after the current update handler returns. Code after a changeScreen
		// call in a handler still runs in the same frame. A later changeScreen in that frame
		// overwrites the earlier target.
		this.nextScreen = targetId;
		rebuildScreen = true;
		screenChanged = true;
		this.transitionScreen = transitionId;
		// Event 42 is the switch request run checks after updateScreen. Transition id 5 makes run
		// switch directly; any other id is shown first while the real target waits in
		// pendingScreen.
		Events.post(42);
	}

	/**
	 * Return to the pending screen at the end of a transition.
	 * Pops all overlay levels.
	 */
	private void endTransition()
	{
		// pendingScreen is the real target that run saved when it diverted to the transition
		// screen.
		nextScreen = pendingScreen;
		if (currentScreen != 4)
		{
			// On a transition screen other than 4, updateTransition has already entered the target
			// and hidden it under an overlay. So the target is not rebuilt: the pops below reveal
			// it.
			rebuildScreen = false;
			popState();
			// The first popState removes the level pushed by updateTransition. This loop removes
			// any older levels, for example one left by a dialog, so the revealed screen runs with
			// no overlay.
			while (overlayDepth != 0)
			{
				popState();
			}

			// One-shot detour. currentScreen is set to the target directly, then changeScreen(23,
			// 5) overrides nextScreen and sets rebuildScreen back to true, so screen 23 is built
			// next. The target becomes previousScreen when run switches. Screen 3 is exempt from
			// the detour.
			if (Config.pauseAfterTransition)
			{
				Config.pauseAfterTransition = false;
				currentScreen = pendingScreen;
				if (currentScreen != 3)
				{
					changeScreen((short) 23, (short) 5);
				}
			}
		}
		else
		{
			// Screen 4 did not enter the target beforehand, so the target must be rebuilt through
			// run's normal path.
			rebuildScreen = true;
		}

		// The follow-up switch is always direct (transition 5), so the target is not routed
		// through another transition screen.
		screenChanged = true;
		transitionScreen = 5;
		Events.post(42);
		// run set forceUpdate when it diverted to the transition screen so that its update handler
		// ran every frame. The target does not need that.
		forceUpdate = false;
	}

	/**
	 * Main game loop. Enforces a minimum frame delay of 20ms per iteration.
	 * Performs a safety GC when free memory drops below 30KB.
	 */
	public final void run()
	{
		//main game loop
		while (CMIDlet.midletState != 2)
		{
			// The loop runs until CMIDlet.midletState becomes 2, which updateExitDialog sets.
			// While the board is suspended, each pass only stops sound and sleeps, because the
			// work below also requires Board.suspended to be false.
			if (Board.suspended)
			{
				Sound.stop(false);
			}

			// every 8th frame keep the current track playing
			if (++frameCounter % 8 == 0 && !Board.suspended && Sound.currentTrack != 5 && Sound.currentTrack != 8
					&& Sound.currentTrack != 7 && Sound.currentTrack != 4 && Sound.currentTrack != 6
					&& Sound.currentTrack != 9 && Sound.player != null && Sound.player.getState() != 400)
			{
				// Every 8th pass the current track is played again, unless it is one of tracks 4
				// to 9, there is no player, or the player already reports state 400. With the 20
				// ms sleeps this is at most a few times per second.
				Sound.play(Sound.currentTrack, Sound.currentLoops);
			}

			try
			{
				// Sleep failures are ignored. This first sleep also runs while suspended, so the
				// loop never spins at full speed.
				Thread.sleep(20L);
			}
			catch (Exception ex)
			{
			}

			// A pending resume is simply dropped while screen 3 is current.
			if (Board.resumePending && currentScreen == 3)
			{
				Board.resumePending = false;
			}

			try
			{
				// All game work, including timers, happens only while not suspended and while the
				// window manager is shown.
				if (!Board.suspended && windowManager.isShown())
				{
					//restart sound after a resume
					if (Board.soundRestartPending)
					{
						// Restarting sound after a resume takes two steps. Pending but not armed
						// waits until screen 23 is current and then arms. Once armed, the first
						// pass on any other screen acts. Example: a resume on screen 23, then a
						// move to screen 2, plays the track on screen 2.
						if (Board.soundRestartArmed)
						{
							if (currentScreen != 23)
							{
								// Screens 19, 20, 24 and 22 get silence instead of the track.
								// Screen 25 gets neither play nor stop, but the flags are still
								// cleared below.
								if (currentScreen != 19 && currentScreen != 20 && currentScreen != 24 && currentScreen != 22)
								{
									if (currentScreen != 25)
									{
										Sound.play(Sound.currentTrack, Sound.currentLoops);
									}
								}
								else
								{
									Sound.stop(true);
								}

								// Both flags are cleared together, so each resume restarts sound
								// at most once.
								Board.soundRestartPending = false;
								Board.soundRestartArmed = false;
							}
						}
						else if (currentScreen == 23)
						{
							// Arms the restart only while screen 23 is showing. On any other
							// screen, a pending but unarmed restart keeps waiting.
							Board.soundRestartArmed = true;
						}
					}

					// Timers advance on every active pass, even when no update runs below.
					Timers.tick();

					// Handlers run only when some event exists or forceUpdate is set. Screens with
					// animation or counting set forceUpdate to be called every frame.
					if (Events.hasEvents() || forceUpdate)
					{
						// Queued keys go to the window manager first and the queue is emptied, so
						// each key is dispatched once.
						if (Events.hasQueuedKeys())
						{
							CMIDlet.winManager.dispatchEvents();
							Events.clearQueue();
						}
						// Pane animation steps only when at least one pane timer bit is set in
						// Panes.timerRunningMask.
						if (Panes.timerRunningMask != 0)
						{
							Panes.update();
						}
						updateScreen();

						//check for screen switch
						if (Events.has(42))
						{
							// Sound is stopped before entering screens 19, 20, 24, 22 and 29. For
							// a diverted switch this tests the real target, since nextScreen is
							// swapped only below.
							if (nextScreen == 19 || nextScreen == 20 || nextScreen == 24 || nextScreen == 22 || nextScreen == 29)
							{
								Sound.stop(true);
							}
							// The old screen's last state is painted before its panes may be
							// cleared.
							if (Board.needsRepaint)
							{
								windowManager.repaint();
								windowManager.serviceRepaints();
							}

							//check for transition screen, remember the real target
							if (transitionScreen != 5)
							{
								// A switch through a transition screen saves the real target in
								// pendingScreen and shows the transition screen instead. Example:
								// changeScreen(10, 26) makes pendingScreen 10 and currentScreen
								// 26. forceUpdate keeps the transition's handler running each
								// frame until endTransition clears it.
								pendingScreen = nextScreen;
								nextScreen = transitionScreen;
								forceUpdate = true;
							}
							// previousScreen is read later by updateQuitDialog and by
							// updateClearTableDialog through Panes.screen.previousScreen.
							previousScreen = currentScreen;
							currentScreen = nextScreen;

							// endTransition clears rebuildScreen when the target was already
							// entered behind an overlay. In that case only the screen ids change
							// here.
							if (rebuildScreen)
							{
								//create new screen
								short[] screenInfo = ResourceCache.getRecordValues(currentScreen, 2);
								// Flags from record 2 of the new screen. Bit 8 keeps the running
								// timers and bit 4 keeps the sprites and layers. Example: flags 12
								// keep both; flags 0 cancel all timers and clear the board.
								if ((screenInfo[0] & 8) == 0)
								{
									Timers.cancelAll();
								}
								if ((screenInfo[0] & 4) == 0)
								{
									Board.clearSprites();
									Board.clearLayers();
								}

								// Record 0 of the screen lists the pane types to create, in order,
								// before enterScreen runs, so the enter handlers can find them
								// with Panes.indexOf.
								short[] paneTypes = ResourceCache.getRecordValues(currentScreen, 0);

								//create new objects
								for (int objId = 0; objId < paneTypes.length; objId++)
								{
									Panes.createPane((byte) paneTypes[objId]);
								}

								//run the gc
								System.gc();

								// Runs with currentScreen already holding the new id, after the
								// panes exist and after the collection.
								enterScreen();
							}

							// The switch request is consumed so the same switch does not repeat on
							// the next pass.
							Events.remove(42);
							Thread.yield();
						}

						// Every event is dropped after one update pass. Handlers see an event only
						// in the pass in which it is present.
						Events.clear();
						// Painted again so the effects of this pass show without waiting for a
						// system repaint.
						if (Board.needsRepaint)
						{
							windowManager.repaint();
							windowManager.serviceRepaints();
						}
					}

					//run the gc
					if (Runtime.getRuntime().freeMemory() >> 10 < 30L)
					{
						// freeMemory() >> 10 gives free kilobytes. Example: 25,600 free bytes
						// gives 25, which is below 30, so a collection runs.
						System.gc();
					}

					try
					{
						// Together with the first sleep, an active pass waits about 40 ms plus its
						// own work.
						Thread.sleep(20L);
						Thread.yield();
					}
					catch (Exception ex)
					{
					}
				}
			}
			catch (Throwable t)
			{
				// Any error in a pass is printed and the loop goes on with the next pass; the game
				// does not stop on it.
				t.printStackTrace();
			}
		}
		// Reached only after midletState becomes 2.
		CMIDlet.theMIDlet.destroyApp(false);
	}

	/**
	 * Sets up a new overlay level. Only up to 2 nested levels at a time.
	 */
	private void pushState()
	{
		// Only two levels fit. A third call returns without saving anything and without raising
		// overlayDepth.
		if (overlayDepth >= 2)
		{
			return;
		}

		// The five arrays are created together on first use. After that their contents are
		// overwritten level by level, never cleared.
		if (savedHeldMasks == null)
		{
			//only first time
			savedHeldMasks = new int[2];
			savedTimerMasks = new int[2];
			savedTracks = new int[2];
			savedLoops = new int[2];
			savedBackdropStates = new boolean[2];
			// Set here only on the first allocation; afterwards pushState and popState alone
			// change it.
			overlayDepth = 0;
		}

		// Music is saved and stopped unless the push comes from updateTransition
		// (pendingScreenEntered) or screen 45 or 32 is current. When skipped, the slot keeps
		// whatever an earlier push left in it. popState tests the same conditions again before
		// replaying.
		if (!Config.pendingScreenEntered && currentScreen != 45 && currentScreen != 32)
		{
			savedTracks[overlayDepth] = Sound.currentTrack;
			savedLoops[overlayDepth] = Sound.currentLoops;
			Sound.stop(true);
		}

		// The backdrop is saved and its hidden flag recorded before the overlay hides it. popState
		// restores both in the same order.
		Board.backdrop.save();
		savedBackdropStates[overlayDepth] = Board.backdrop.hidden;
		Board.backdrop.setHidden(true);

		//run state changes immediately
		Events.saveState();
		// Event state is saved before subscribers and events are cleared, so the overlay starts
		// with no subscribers. Without the save, popState would have nothing to bring back.
		Events.clearSubscribers();
		Events.clear();
		Events.clearQueue();

		//pause the panes of the current screen
		savedHeldMasks[overlayDepth] = Panes.heldMask;
		// Slots whose bit in the held mask is 0 are paused; slots with a set bit keep running.
		// Example: heldMask 0b101 with four slots pauses slots 1 and 3.
		for (int slot = 0; slot < Panes.slotCount; slot++)
		{
			if ((savedHeldMasks[overlayDepth] & 1 << slot) == 0)
			{
				Panes.setPaused(slot, true);
			}
		}

		// The idle mask is used the same way for timers. pauseAll(-1000) holds back all timers
		// while the overlay is shown.
		savedTimerMasks[overlayDepth] = Timers.idleMask();
		// The idle mask is saved before pauseAll, so popState restarts only the timers that were
		// not idle when the overlay opened.
		Timers.pauseAll(-1000);

		//next context
		overlayDepth++;
	}

	/**
	 * Undoes the top pushState level, in the reverse order of pushState. Returns at once when
	 * nothing was pushed. endTransition calls it repeatedly to empty the stack.
	 */
	public final void popState()
	{
		//check for top-level
		if (overlayDepth < 1)
		{
			// An extra pop at depth 0 does nothing, so callers may pop without checking the depth.
			return;
		}

		//run the gc so that we have enough memory
		System.gc();
		// A collection and a 10 ms pause come before the saved level is restored. A failed sleep
		// is only printed.
		try
		{
			Thread.sleep(10L);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		//last context
		overlayDepth--;

		//restore all objects
		for (int slot = 0; slot < Panes.slotCount; slot++)
		{
			// Uses the same saved mask as pushState, so exactly the slots it paused are resumed.
			// Slots that were held were never paused and are left alone.
			if ((savedHeldMasks[overlayDepth] & 1 << slot) == 0)
			{
				Panes.setPaused(slot, false);
			}
		}

		// The backdrop is restored only when the caller has not asked to keep the overlay's
		// backdrop.
		if (!skipBackdropRestore)
		{
			Board.backdrop.restore();
			Board.backdrop.setHidden(savedBackdropStates[overlayDepth]);
		}
		//reset the flag
		skipBackdropRestore = false;

		// The overlay's subscribers and leftover events are cleared first. restoreState then
		// brings back the state saved by the matching push.
		Events.clearSubscribers();
		Events.clear();
		Events.clearQueue();
		Events.restoreState();

		// A saved track of -1 means there is nothing to replay. The other conditions mirror
		// pushState and are evaluated again now.
		if (!Config.pendingScreenEntered && currentScreen != 45 && currentScreen != 32 && savedTracks[overlayDepth] != -1)
		{
			Sound.play(savedTracks[overlayDepth], savedLoops[overlayDepth]);
		}

		//restart the timers that were running before
		for (int timer = 0; timer < 15; timer++)
		{
			// Only timers 0 to 14 are checked. A 0 bit in the saved idle mask marks a timer that
			// was not idle when pushed, and it is started again.
			if ((savedTimerMasks[overlayDepth] & 1 << timer) == 0)
			{
				Timers.start(timer);
			}
		}
	}

	// =================== Lifecycle hooks ===================

	/**
	 * Starts loading the resources and shows the loading progress.
	 */
	public final void enterLoading()
	{
		// Usage is refreshed for the screen waiting behind this transition and the load counters
		// are reset before any image loads. updateLoading then loads one image per call.
		ResourceCache.refreshUsage(pendingScreen);
		ResourceCache.resetCounters();
		ResourceCache.openStream(1);
		ResourceCache.loadType((byte) 1);
		ResourceCache.closeStream(1);
		ResourceCache.openStream(3);
		ResourceCache.readHeader(3);
		// Entry -1 of type 3 is loaded after its header is read, inside the open stream.
		ResourceCache.loadEntry((byte) 3, -1);
		ResourceCache.closeStream(3);
		// Loads 26 and 25 without image info; enterTitle and enterSoundSetup/enterMainMenu release them
		// later.
		ResourceCache.loadImage(26, false);
		ResourceCache.loadImage(25, false);
		// Saved data is loaded before any pane exists.
		SaveData.load();

		// Pane 0 is the progress animation that updateLoading advances. Its first rectangle is set
		// to color 0.
		int paneId = Panes.createPane((byte) 0);
		((RectElement) Board.elementOfType(paneId, (byte) 4, 0)).color = 0;
		Board.add(new SpriteItem((short) 10, (short) 70, 65562, (byte) 0));

		// Number of loaded images per progress frame, by integer division. Example: an estimate of
		// 120 images and 12 frames gives 10, so the bar moves one frame every 10 images.
		Config.loadStepsPerFrame = ResourceCache.loadStepEstimate / ResourceCache.getFrameCount(0);
		Config.loadingSteps = 0;
		Board.backdrop.setHidden(false);
		Board.setAnimating(true);
	}

	/**
	 * Advances the loading progress bar and leaves the screen once loading is done.
	 */
	public final void updateLoading()
	{
		// Each call loads at most one image. Control returns to run between images, so the screen
		// can repaint.
		int paneId = Panes.indexOf(0);
		if (ResourceCache.loadNextImage())
		{
			// The bar moves only on multiples of loadStepsPerFrame. The frame is capped at the
			// last one. Example: 10 per frame, step 130 and 12 frames gives 13, capped to frame
			// 11.
			if (Config.loadingSteps % Config.loadStepsPerFrame == 0)
			{
				Panes.setPaused(paneId, false);
				Panes.setPosition(paneId, Config.loadingSteps / Config.loadStepsPerFrame > Panes.frameCounts[paneId] - 1
						? Panes.frameCounts[paneId] - 1
						: Config.loadingSteps / Config.loadStepsPerFrame);
			}

			//next frame
			Config.loadingSteps++;
			return;
		}
		// After the last image, the bar is first jumped to its final frame. Leaving waits for the
		// next call, so the full bar is shown for at least one pass.
		if (Panes.positions[paneId] < Panes.frameCounts[paneId] - 1)
		{
			Panes.setFrame(paneId, Panes.frameCounts[paneId] - 1);
			return;
		}
		// Link properties are read only after all images are loaded, just before the switch to the
		// waiting screen.
		GameLogic.loadLinkProperties();
		endTransition();
	}

	public final void enterTitle()
	{
		// Image 26 was loaded in enterLoading without image info and is released here.
		ResourceCache.unloadImage(26);
		Sound.play(0, -1);
		Panes.createPaneOptions((byte) 3, false, false);
		Board.refresh();
		Board.backdrop.setHidden(false);
	}

	public final void updateTitle()
	{
		// Event 44 leaves the title for screen 6 through transition 18.
		if (Events.has(44))
		{
			changeScreen((short) 6, (short) 18);
		}
	}

	public final void enterSoundSetup()
	{
		// Image 25 from enterLoading is released here. enterMainMenu releases it too.
		ResourceCache.unloadImage(25);
		// With a promo URL, pane 2 opens on frame 1 with an extra sprite; otherwise it opens on
		// frame 0. In both cases the pane is paused.
		if (Config.hasPromoUrl)
		{
			Panes.createPaneFrame((byte) 2, 1);
			Panes.setPaused(Panes.indexOf(2), true);
			Board.add(new SpriteItem((short) 10, (short) 70, 65562, (byte) 0));
		}
		else
		{
			Panes.createPaneFrame((byte) 2, 0);
			Panes.setPaused(Panes.indexOf(2), true);
		}
		// One-shot 1000 ms timer. updateSoundSetup waits for its event 71 before drawing the
		// volume bars.
		Timers.start(Timers.create(1000, 71, 0));
		Board.backdrop.setHidden(true);
		Board.setAnimating(false);
	}

	/**
	 * Lets the player choose the sound volume.
	 */
	public final void updateSoundSetup()
	{
		// Shows one sprite per volume level. The first volumeIndex+1 sprites get a lit frame, and
		// sprite 0 uses its own frame. Example: index 2 lights sprites 0, 1 and 2.
		if (Events.has(71))
		{
			for (int i = 0; i < Sound.volumeLevels.length; i++)
			{
				SpriteItem sprite = (SpriteItem) Board.child(Panes.indexOf(2), i);
				if (i < Sound.volumeIndex + 1)
				{
					sprite.setFrame(i > 0 ? 327704 : 196632);
				}
				sprite.setVisible(true);
			}
			windowManager.setSoftKeys(17, (byte) 86, -1, (byte) -1, true);
			GameLogic.showArrows(true, false, true, false);
			return;
		}
		// Raising stops at the last entry of Tables.volumeStyles. Leaving level 0 first switches
		// sprite 0 to its lit frame.
		if (Events.has(15) && Sound.volumeIndex < Tables.volumeStyles.length - 1)
		{
			if (Sound.volumeIndex == 0)
			{
				((SpriteItem) Board.child(Panes.indexOf(2), Sound.volumeIndex)).setFrame(196632);
			}
			Sound.volumeIndex++;
			((SpriteItem) Board.child(Panes.indexOf(2), Sound.volumeIndex)).setFrame(Sound.volumeIndex > 0 ? 327704 : 196632);
			GameLogic.showArrows(true, false, Sound.volumeIndex < Tables.volumeStyles.length - 1, false);
			return;
		}
		// The current sprite goes dark before the index drops. Reaching 0 gives sprite 0 its own
		// dark frame.
		if (Events.has(14) && Sound.volumeIndex > 0)
		{
			((SpriteItem) Board.child(Panes.indexOf(2), Sound.volumeIndex)).setFrame(262168);
			if (--Sound.volumeIndex == 0)
			{
				((SpriteItem) Board.child(Panes.indexOf(2), Sound.volumeIndex)).setFrame(131096);
			}
			GameLogic.showArrows(Sound.volumeIndex > 0, false, true, false);
			return;
		}
		// Confirming turns sound off when the level is 0, applies the matching volume and goes to
		// screen 1.
		if (Events.has(86))
		{
			Board.soundOn = Sound.volumeIndex != 0;
			Sound.setVolume(Sound.volumeLevels[Sound.volumeIndex]);
			changeScreen((short) 1, (short) 18);
		}
	}

	public final void enterSplash()
	{
		// Pane 4 with a single soft key that sends event 86. updateSplash moves on to screen 7 on
		// that event.
		Panes.createPane((byte) 4);
		windowManager.setSoftKeys(17, (byte) 86, -1, (byte) -1, false);
		Board.backdrop.setHidden(true);
	}

	public final void updateSplash()
	{
		if (Events.has(86))
		{
			changeScreen((short) 7, (short) 18);
		}
	}

	public final void enterNameEntry()
	{
		// Hotkeys stay off while a name is typed. They come back only once a non-empty name is
		// accepted.
		Board.hotkeysEnabled = false;
		// Focus 0 is the text field and 1 is the toggle. Children 0 and 1 of pane 10 mark which
		// one is focused.
		Config.nameEntryFocus = 0;
		Panes.createPane((byte) 10);
		windowManager.setSoftKeys(17, (byte) 60, -1, (byte) -1, true);
	}

	/**
	 * Saves an entered name and the selected toggle.
	 */
	public final void updateNameEntry()
	{
		int paneId = Panes.indexOf(10);
		// Events 13 and 12 move the focus. Events 14 and 15 change the toggle, but only while it
		// has focus. Event 60 confirms.
		if (!Events.has(13) && !Events.has(12))
		{
			if (!Events.has(14) && !Events.has(15))
			{
				if (Events.has(60))
				{
					Widget toggle = (Widget) Board.elementOfType(paneId, (byte) 5, 2);
					// The alternative text form is on whenever the toggle shows anything other
					// than its first text. Many screens later choose their pane or text by this
					// flag.
					Config.altTextForm = toggle.textId != Tables.toggleTextIds[0];
					MultiTapTextField field = (MultiTapTextField) Board.elementOfType(paneId, (byte) 6, 0);
					// A blank or all-space name is ignored and the screen stays put, with no
					// message.
					if (new String(field.getText()).trim().length() != 0)
					{
						Board.hotkeysEnabled = true;
						Config.playerName = field.getText();
						changeScreen((short) 2, (short) 26);
					}
				}
			}
			else
			{
				// Left and right do nothing while the text field has focus.
				if (Config.nameEntryFocus != 1)
				{
					return;
				}

				//toggle button (change values)
				Widget toggle = (Widget) Board.elementOfType(paneId, (byte) 5, 2);
				if (Events.has(14))
				{
					// Already at the first option, so nothing changes, including the arrows.
					if (toggle.textId == Tables.toggleTextIds[0])
					{
						return;
					}
					toggle.setText(Tables.toggleTextIds[0]);
				}
				else
				{
					if (toggle.textId == Tables.toggleTextIds[1])
					{
						return;
					}
					// Children 2 and 3 are the option arrows. The left one hides on the first
					// option and the right one hides on the second.
					toggle.setText(Tables.toggleTextIds[Tables.toggleTextIds.length - 1]);
				}
				((SpriteItem) Board.child(paneId, 2)).setVisible(toggle.textId != Tables.toggleTextIds[0]);
				((SpriteItem) Board.child(paneId, 3)).setVisible(toggle.textId != Tables.toggleTextIds[1]);
			}
		}
		else
		{
			//remove old selection, show the new one
			((SpriteItem) Board.child(paneId, Config.nameEntryFocus)).setVisible(false);
			if (Events.has(13))
			{
				// With only two focus targets, up and down both flip between 0 and 1.
				Config.nameEntryFocus = Config.nameEntryFocus > 0 ? (byte) 0 : (byte) 1;
			}
			else
			{
				Config.nameEntryFocus = Config.nameEntryFocus > 0 ? (byte) 0 : (byte) 1;
			}
			((SpriteItem) Board.child(paneId, Config.nameEntryFocus)).setVisible(true);
			// Passes true when focus has gone to the text field.
			GameLogic.setEntryFocus(Panes.indexOf(10), Config.nameEntryFocus <= 0);
		}

		// The text field shows only the up and down arrows. The toggle copies the visibility of
		// its own left and right arrows onto the header pane's arrow sprites.
		if (Config.nameEntryFocus == 0)
		{
			GameLogic.showArrows(false, true, false, true);
			return;
		}
		if (Config.nameEntryFocus == 1)
		{
			SpriteItem leftArrow = (SpriteItem) Board.child(paneId, 2);
			SpriteItem rightArrow = (SpriteItem) Board.child(paneId, 3);

			//copy status
			int headerId = Panes.indexOf(1);
			((SpriteItem) Board.elementOfType(headerId, (byte) 3, 0)).setVisible(leftArrow.visible);
			((SpriteItem) Board.elementOfType(headerId, (byte) 3, 1)).setVisible(rightArrow.visible);
		}
	}

	public final void enterMainMenu()
	{
		// The game menu always opens on its first entry when coming back through the main menu.
		Config.gameMenuIndex = 0;
		ResourceCache.unloadImage(25);
		Sound.play(1, -1);
		GameLogic.prepareMainMenu();

		int previewId;
		// The preview frame follows the menu index, shifted by one for indices above 1 when the
		// menu has 5 or 7 entries. Example: a 5-entry menu at index 2 opens pane 9 with 3; a
		// 7-entry menu at index 2 opens it with 1.
		if (Config.mainMenuSize == 5 && Config.mainMenuIndex > 1)
		{
			previewId = Panes.open((byte) 9, Config.mainMenuIndex + 1, false, false);
		}
		else if (Config.mainMenuSize == 7 && Config.mainMenuIndex > 1)
		{
			previewId = Panes.open((byte) 9, Config.mainMenuIndex - 1, false, false);
		}
		else
		{
			previewId = Panes.open((byte) 9, Config.mainMenuIndex, false, false);
		}
		// The preview pane is paused, so it shows one still frame that updateMainMenu changes with
		// setFrame.
		Panes.setPaused(previewId, true);
		windowManager.setSoftKeys(19, (byte) 60, -1, (byte) -1, true);
		GameLogic.showArrows(false, true, false, true);
	}

	/**
	 * Moves the main menu selection, changes the volume on the sound item
	 * and opens the selected screen when confirmed.
	 */
	public final void updateMainMenu()
	{
		// Children of pane 8 alternate: 2*i is the text widget of item i and 2*i+1 is its label
		// sprite. Child 2*mainMenuSize is the selection marker.
		int menuId = Panes.indexOf(8);
		int previewId = Panes.indexOf(9);
		// The widget of the current item. Its textId decides the action, and textId 5 is the
		// volume item.
		Widget widget = (Widget) Board.child(menuId, Config.mainMenuIndex << 1);
		if (!Events.has(13) && !Events.has(12))
		{
			if (Events.has(14))
			{
				//lower the volume
				if (widget.textId == 5 && Sound.volumeIndex > 0)
				{
					// Each step re-applies the volume by stopping and replaying the current track.
					// Reaching level 0 then turns sound off and stops it again.
					Sound.volumeIndex--;
					((SpriteItem) Board.item(Panes.indexOf(9), 3)).setFrame(Tables.volumeStyles[Sound.volumeIndex]);
					Sound.stop(false);
					Sound.setVolume(Sound.volumeLevels[Sound.volumeIndex]);
					Sound.play(Sound.currentTrack, Sound.currentLoops);
					if (Sound.volumeIndex == 0)
					{
						Board.soundOn = false;
						Sound.stop(true);
					}
				}
			}
			else if (Events.has(15))
			{
				//raise the volume
				if (widget.textId == 5 && Sound.volumeIndex < Tables.volumeStyles.length - 1)
				{
					// Raising from 0 to 1 turns sound back on and starts track 1.
					Sound.volumeIndex++;
					((SpriteItem) Board.item(Panes.indexOf(9), 3)).setFrame(Tables.volumeStyles[Sound.volumeIndex]);
					Sound.stop(false);
					Sound.setVolume(Sound.volumeLevels[Sound.volumeIndex]);
					Sound.play(Sound.currentTrack, Sound.currentLoops);
					if (Sound.volumeIndex == 1)
					{
						Board.soundOn = true;
						Sound.play(1, -1);
					}
				}
			}
			else if (Events.has(60))
			{
				// The action depends on the text id of the selected item, not on its position, so
				// the menu can differ in size.
				switch (widget.textId)
				{
					case 3:
						changeScreen(Config.altTextForm ? (short) 42 : (short) 9, (short) 26);
						break;
					case 4:
						changeScreen((short) 39, (short) 26);
						break;
					case 6:
						Config.helpSelected = true;
						changeScreen((short) 8, (short) 26);
						break;
					case 13:
						if (Config.hasCampaignUrl)
						{
							changeScreen((short) 46, (short) 5);
							break;
						}
						changeScreen((short) 46, (short) 5);
						break;
					case 15:
						Config.helpSelected = false;
						changeScreen((short) 8, (short) 26);
						break;
					case 16:
						changeScreen((short) 36, (short) 5);
						break;
					default:
						break;
				}
			}
		}
		else
		{
			// The old item goes back to font 1 and the new one gets font 6.
			widget.setFont((byte) 1);

			//activate new selection
			if (Events.has(13))
			{
				// The index wraps at both ends. Example: in a 5-entry menu, down from 4 gives 0
				// and up from 0 gives 4.
				Config.mainMenuIndex = Config.mainMenuIndex < Config.mainMenuSize - 1 ? ++Config.mainMenuIndex : (byte) 0;
			}
			else
			{
				Config.mainMenuIndex = Config.mainMenuIndex > 0 ? --Config.mainMenuIndex : (byte) (Config.mainMenuSize - 1);
			}

			//show new selection
			widget = (Widget) Board.child(menuId, Config.mainMenuIndex << 1);
			widget.setFont((byte) 6);

			SpriteItem label = (SpriteItem) Board.child(menuId, (Config.mainMenuIndex << 1) + 1);
			SpriteItem marker = (SpriteItem) Board.child(menuId, Config.mainMenuSize << 1);
			// The marker jumps to the top-left corner of the new item's label.
			marker.moveTo(label.bounds.left, label.bounds.top);

			// Frame of the preview and soft keys for the new item. The volume item (5) removes the
			// soft keys because it is changed with left and right instead.
			switch (widget.textId)
			{
				case 3:
					Panes.setFrame(previewId, 0);
					windowManager.setSoftKeys(19, (byte) 60, -1, (byte) -1, true);
					break;
				case 4:
					Panes.setFrame(previewId, 1);
					windowManager.setSoftKeys(19, (byte) 60, -1, (byte) -1, true);
					Panes.setFrame(previewId, 1);
					windowManager.setSoftKeys(19, (byte) 60, -1, (byte) -1, true);
					break;
				case 5:
					Panes.setFrame(previewId, 2);
					windowManager.setSoftKeys(-1, (byte) -1, -1, (byte) -1, true);
					break;
				case 6:
					Panes.setFrame(previewId, 3);
					windowManager.setSoftKeys(19, (byte) 60, -1, (byte) -1, true);
					break;
				case 13:
					Panes.setFrame(previewId, 1);
					windowManager.setSoftKeys(19, (byte) 60, -1, (byte) -1, true);
					break;
				case 15:
					Panes.setFrame(previewId, 4);
					windowManager.setSoftKeys(19, (byte) 60, -1, (byte) -1, true);
					break;
				case 16:
					Panes.setFrame(previewId, 5);
					windowManager.setSoftKeys(19, (byte) 60, -1, (byte) -1, true);
					break;
				default:
					break;
			}
		}

		// On the volume item, the left and right arrows show only when a further step is possible
		// in that direction.
		if (widget.textId == 5)
		{
			GameLogic.showArrows(Sound.volumeIndex > 0, true, Sound.volumeIndex < Tables.volumeStyles.length - 1, true);
			return;
		}
		GameLogic.showArrows(false, true, false, true);
	}

	public final void enterHelpOrAbout()
	{
		// Pane 15 holds the text and pane 16 the scroll bar arrows, which are reset here to state
		// 45.
		Panes.createPaneOptions((byte) 15, false, false);
		Panes.createPaneOptions((byte) 16, false, false);
		windowManager.setSoftKeys(-1, (byte) -1, 18, (byte) 61, true);
		GameLogic.resetScrollBarArrows(Panes.indexOf(16), 45);
	}

	/**
	 * Scrolls the help or about text and goes back to the main menu on the back key.
	 */
	public final void updateHelpOrAbout()
	{
		// Up and down scroll the first child of pane 15. Back (61) returns to screen 2.
		if (!Events.has(13) && !Events.has(12))
		{
			if (Events.has(61))
			{
				changeScreen((short) 2, (short) 26);
			}
		}
		else
		{
			Widget text = (Widget) Board.child(Panes.indexOf(15), 0);
			GameLogic.adjustScrollBar(text);
			GameLogic.showTextArrows(text, false);
		}

		// Events 33 and 34 put the scroll bar arrows back to their idle state.
		if (Events.has(33) || Events.has(34))
		{
			GameLogic.resetScrollBarArrows(Panes.indexOf(16), 45);
		}
	}

	public final void enterStory()
	{
		// Track 2 plays, and the alternative text form picks pane 13 instead of pane 12.
		Sound.play(2, -1);
		Panes.createPaneOptions((byte) 14, false, false);
		Panes.createPaneOptions(Config.altTextForm ? (byte) 13 : (byte) 12, false, false);
		windowManager.setSoftKeys(17, (byte) 86, -1, (byte) -1, true);
		GameLogic.showArrows(false, false, false, false);
	}

	public final void updateStory()
	{
		// The same pane choice as enterStory, made again on every call.
		int paneId = Panes.indexOf(Config.altTextForm ? 13 : 12);

		// Confirm works only from pane position 4. Positions 4 and 5 jump to frame 6 first, and a
		// later confirm at 6 or beyond leaves for screen 10. Example: at 5, one confirm shows
		// frame 6 and a second one switches.
		if (Events.has(86) && Panes.positions[paneId] >= 4)
		{
			if (Panes.positions[paneId] < 6)
			{
				Panes.setFrame(paneId, 6);
				return;
			}
			changeScreen((short) 10, (short) 26);
			return;
		}
		if (Events.has(13) || Events.has(12))
		{
			// Scroll keys are ignored until the text part of the animation, from position 4, is
			// showing.
			if (Panes.positions[paneId] < 4)
			{
				return;
			}
			GameLogic.showTextArrows((Widget) Board.child(paneId, 0), false);
		}
	}

	public final void enterStoryAgain()
	{
		// A second screen id that uses the same story handlers.
		enterStory();
	}

	public final void updateStoryAgain()
	{
		updateStory();
	}

	/**
	 * Resets the game data and shows the game menu.
	 */
	public final void enterGameMenu()
	{
		// Every value of the last game is reset here, so each game starts from this screen.
		Sound.play(1, -1);

		//clear all temporary data
		Config.tileItems = null;
		// Tile and word data of the puzzle are dropped.
		Config.puzzleWords = null;

		// reset meters
		Config.questionNumber = 0;
		// introCountdown 4 makes the first memory round start with its countdown.
		Config.stageIndex = 0;
		Config.soloPointsLeft = 0;
		Config.memoryRound = 0;
		Config.introCountdown = 4;

		GameLogic.resetArray(Config.memorySequence);
		Config.currentPlayer = 0;

		// Marks every question as free again, as enterPlayerVerdict does.
		GameLogic.setAll(Config.usedQuestions);
		for (int i = 0; i < Config.answerTallies.length; i++)
		{
			GameLogic.resetArray(Config.answerTallies[i]);
		}
		// The puzzle clock always starts at 125 seconds. updatePuzzle counts its penalties from
		// this same number.
		Config.puzzleSecondsLeft = 125;
		Config.perfectRun = true;
		Config.keyRepeat = 0;
		Config.stageSelectIndex = 0;
		Config.scoreTableIndex = 0;
		Config.practiceMenuIndex = 0;

		// Saved overlay levels are discarded without popping them.
		overlayDepth = 0;

		// The random text range depends on the text form: 167 to 176 for the normal form and 157
		// to 166 for the alternative one.
		Config.slideInsertTextId = !Config.altTextForm ? Rand.randomInRange(167, 176) : Rand.randomInRange(157, 166);

		// The intro animation runs from frame 0 to 23. updateGameMenu ignores selection until pane
		// 17 reaches 23.
		Panes.createPaneAnimated((byte) 17, 0, 23, false);
		windowManager.setSoftKeys(19, (byte) 60, 23, (byte) 61, true);
		GameLogic.showArrows(false, true, false, true);
	}

	/**
	 * Moves the game menu selection and opens the selected screen.
	 */
	public final void updateGameMenu()
	{
		// Up and down move the selection. Any other key is handled in this block, which always
		// returns.
		if (!Events.has(13) && !Events.has(12))
		{
			if (Events.has(61))
			{
				changeScreen((short) 2, (short) 26);
				return;
			}
			// Confirm is ignored until the intro animation has reached frame 23.
			if (Events.has(60))
			{
				//do not allow selection before the intro animation is done
				if (Panes.positions[Panes.indexOf(17)] < 23)
				{
					return;
				}
				// Entries 0 and 1 go through the slides screen with a starting slide. updateSlides
				// then routes 96/97 to 98/99 and 139/140 to screen 33. Entry 2 opens screen 27 and
				// entry 3 opens screen 16.
				switch (Config.gameMenuIndex)
				{
					case 0:
						Config.slideTextId = !Config.altTextForm ? 96 : 97;
						changeScreen(!Config.altTextForm ? (short) 35 : (short) 44, (short) 26);
						return;
					case 1:
						Config.slideTextId = !Config.altTextForm ? 139 : 140;
						changeScreen(!Config.altTextForm ? (short) 35 : (short) 44, (short) 26);
						return;
					case 2:
						changeScreen((short) 27, (short) 26);
						return;
					case 3:
						changeScreen((short) 16, (short) 26);
						break;
					default:
						break;
				}
			}
			return;
		}

		// Up and down are also ignored until the intro animation is done.
		if (Panes.positions[Panes.indexOf(17)] < 23)
		{
			return;
		}
		// Unselected entries use font 7 and the selected one font 3.
		int listId = Panes.indexOf(18);
		((Widget) Board.child(listId, Config.gameMenuIndex)).setFont((byte) 7);

		if (Events.has(13))
		{
			// Wraps over Tables.gameMenuItems. Example: with 4 entries, down from 3 gives 0.
			Config.gameMenuIndex = Config.gameMenuIndex < Tables.gameMenuItems.length - 1 ? ++Config.gameMenuIndex : (byte) 0;
		}
		else
		{
			Config.gameMenuIndex = Config.gameMenuIndex > 0 ? --Config.gameMenuIndex : (byte) (Tables.gameMenuItems.length - 1);
		}

		Widget button = (Widget) Board.child(listId, Config.gameMenuIndex);
		button.setFont((byte) 3);

		int cursorId = Panes.indexOf(19);
		// The cursor pane uses frame 0 for the first entry, frame 3 for entry 3 and frame 6 for
		// the others.
		switch (Config.gameMenuIndex)
		{
			case 0:
				Panes.setFrame(cursorId, 0);
				break;
			case 3:
				Panes.setFrame(cursorId, 3);
				break;
			default:
				Panes.setFrame(cursorId, 6);
				break;
		}
		// The cursor sits 5 pixels above the top of the selected button.
		Panes.setOffset(cursorId, (short) 0, (short) (button.bounds.top - 5));
	}

	public final void enterLinks()
	{
		// Pane 6 shows one link at a time, with an image (child 2) and a label (child 3).
		Panes.createPaneOptions((byte) 6, false, false);

		// Coming back from the link info screen, a pending step from index 1 goes right and from
		// index 2 goes left. updateLinks applies it at once, before the first frame is drawn.
		if (resumeLinkSelection)
		{
			if (Config.linkIndex == 1)
			{
				stepRightPending = true;
			}
			if (Config.linkIndex == 2)
			{
				stepLeftPending = true;
			}
			// Uses the step flags set above. updateLinks clears them once the step is taken.
			updateLinks();
			resumeLinkSelection = false;
		}

		windowManager.setSoftKeys(187, (byte) 60, 18, (byte) 61, true);
		// The arrows are reset to state 45 after the immediate step, so no arrow animation is left
		// running on entry.
		GameLogic.animateArrows(Panes.indexOf(6), 45);

		// Clears the shared animation state, which updateWheel and updateSlides also use.
		animationTicks = 0;
		arrowAnimating = false;
		scrollDirection = 0;
	}

	/**
	 * Selects one of the available links and opens it when confirmed.
	 */
	public final void updateLinks()
	{
		// Keeps this handler running every frame, so animationTicks grows even without key events.
		forceUpdate = true;
		animationTicks++;

		// Left moves only when more than one link exists, or when a step is pending from
		// enterLinks. && binds before ||, so a pending step works even with one link.
		if (Events.has(14) && Config.linkCount > 1 || stepLeftPending)
		{
			// Blocked while a right-arrow animation is still running.
			if (scrollDirection != 2)
			{
				animationTicks = 0;
				arrowAnimating = true;
				scrollDirection = 1;

				// Steps backwards over the three slots, wrapping 0 to 2.
				Config.linkIndex = Config.linkIndex > 0 ? --Config.linkIndex : (byte) 2;

				//skip missing links
				while (GameController.links[Config.linkIndex] == null)
				{
					// Slots with no link are skipped. At least one of the three entries must be
					// non-null, or this loop never ends.
					Config.linkIndex = Config.linkIndex > 0 ? --Config.linkIndex : (byte) 2;
				}

				int menuId = Panes.indexOf(6);
				Widget label = (Widget) Board.child(menuId, 3);
				// Label text ids follow the slot. Example: slot 2 shows text 186, and the image
				// uses frame 2 of image 13.
				label.setText(184 + Config.linkIndex);
				((SpriteItem) Board.child(menuId, 2)).setImage(13, (short) Config.linkIndex);
				GameLogic.animateArrows(menuId, 14);
				GameLogic.showTextArrows(label, false);

				// The pending step is used once, even when it came from enterLinks.
				stepLeftPending = false;
			}
		}
		else if (Events.has(15) && Config.linkCount > 1 || stepRightPending)
		{
			// Mirror of the left step: blocked while the left animation runs, and wraps from 2 to
			// 0.
			if (scrollDirection != 1)
			{
				animationTicks = 0;
				arrowAnimating = true;
				scrollDirection = 2;

				Config.linkIndex = Config.linkIndex < 2 ? ++Config.linkIndex : (byte) 0;

				//skip missing links
				while (GameController.links[Config.linkIndex] == null)
				{
					Config.linkIndex = Config.linkIndex < 2 ? ++Config.linkIndex : (byte) 0;
				}

				int menuId = Panes.indexOf(6);
				Widget label = (Widget) Board.child(menuId, 3);
				label.setText(184 + Config.linkIndex);
				((SpriteItem) Board.child(menuId, 2)).setImage(13, (short) Config.linkIndex);
				GameLogic.animateArrows(menuId, 15);
				GameLogic.showTextArrows(label, false);

				stepRightPending = false;
			}
		}
		else if (!Events.has(12) && !Events.has(13))
		{
			// With no arrow or scroll event, back returns to screen 2 and confirm opens the
			// selected link.
			if (Events.has(61))
			{
				animationTicks = 0;
				changeScreen((short) 2, (short) 26);
			}
			else if (Events.has(60))
			{
				//open the selected link
				try
				{
					// Music is stopped before handing the URL to the platform. Errors are only
					// printed, and screen 40 follows either way after a 100 ms pause.
					Sound.stop(true);
					CMIDlet.theMIDlet.platformRequest(GameController.links[Config.linkIndex]);
					Thread.sleep(100L);
				}
				catch (Throwable ex)
				{
					ex.printStackTrace();
				}
				changeScreen((short) 40, (short) 18);
			}
		}
		else
		{
			// Up or down only refreshes the label's text arrows.
			GameLogic.showTextArrows((Widget) Board.child(Panes.indexOf(6), 3), false);
		}

		//stop the arrow animation after a few frames
		if (animationTicks > 5 && arrowAnimating)
		{
			// More than 5 calls after the last step, the arrows return to their idle state 45 and
			// a new step in either direction is allowed.
			GameLogic.animateArrows(Panes.indexOf(6), 45);
			animationTicks = 0;
			arrowAnimating = false;
			scrollDirection = 0;
		}
	}

	public final void enterLinkInfo()
	{
		// Music stops here; updateLinkInfo starts track 1 again when leaving.
		Sound.stop(true);
		Panes.createPane((byte) 7);
		windowManager.setSoftKeys(-1, (byte) -1, 18, (byte) 61, true);
	}

	public final void updateLinkInfo()
	{
		// Back sets up the same step that enterLinks would: index 1 steps right and index 2 steps
		// left. resumeLinkSelection makes enterLinks apply it.
		if (Events.has(61))
		{
			if (Config.linkIndex == 1)
			{
				stepRightPending = true;
			}
			if (Config.linkIndex == 2)
			{
				stepLeftPending = true;
			}
			resumeLinkSelection = true;

			Sound.play(1, -1);
			// Returns to the links screen (39) through transition 18.
			changeScreen((short) 39, (short) 18);
			return;
		}
		if (Events.has(12) || Events.has(13))
		{
			GameLogic.showTextArrows((Widget) Board.child(Panes.indexOf(7), 0), false);
		}
	}

	public final void enterStageSelect()
	{
		Sound.play(1, -1);

		// Score, stage index and stage points restart at 0 for a new run of stages.
		Config.score = 0;
		Config.stageIndex = 0;
		Config.stagePoints = 0;
		// All stage choices are set to their initial value.
		GameLogic.setAll(Config.stageChoices);

		// Pane 35 serves the normal text form and pane 34 the alternative one.
		Panes.createPane(!Config.altTextForm ? (byte) 35 : (byte) 34);
		windowManager.setSoftKeys(27, (byte) 60, 23, (byte) 61, true);
		GameLogic.showArrows(false, true, false, true);
	}

	/**
	 * Moves the selection, shows the details of the selected entry or starts the game.
	 */
	public final void updateStageSelect()
	{
		// Children of the pane pair up by entry: 2*i is the check sprite of entry i and 2*i+1 is
		// its cursor.
		int menuId = Panes.indexOf(!Config.altTextForm ? 35 : 34);

		// Confirm checks the current entry and adds it as a choice. The soft keys then offer
		// removal (84) while a slot is empty, or start (86) and a second action (87) once all
		// slots are filled.
		if (Events.has(60))
		{
			((SpriteItem) Board.child(menuId, Config.stageSelectIndex << 1)).setVisible(true);
			GameLogic.addStageChoice();
			if (GameLogic.hasEmptySlot())
			{
				windowManager.setSoftKeys(28, (byte) 84, 23, (byte) 61, true);
			}
			else
			{
				windowManager.setSoftKeys(17, (byte) 86, 29, (byte) 87, true);
			}

			// When sound is off and the first entry is picked, track 1 is set as current and
			// screen 31 opens directly.
			if (!Board.soundOn && Config.stageSelectIndex == 0)
			{
				Sound.currentTrack = 1;
				Sound.currentLoops = -1;
				changeScreen((short) 31, (short) 5);
			}
			return;
		}
		// Event 84 unchecks the current entry and restores the initial soft keys.
		if (Events.has(84))
		{
			((SpriteItem) Board.child(menuId, Config.stageSelectIndex << 1)).setVisible(false);
			GameLogic.removeStageChoice();
			windowManager.setSoftKeys(27, (byte) 60, 23, (byte) 61, true);
			return;
		}
		if (Events.has(61))
		{
			changeScreen((short) 10, (short) 26);
			return;
		}
		// Slide id -32 falls to the default branch of updateSlides, which leads to screen 38.
		if (Events.has(86))
		{
			Config.slideTextId = -32;
			Sound.play(2, -1);
			changeScreen(!Config.altTextForm ? (short) 35 : (short) 44, (short) 18);
			return;
		}
		if (!Events.has(13) && !Events.has(12))
		{
			// Event 87 resets the cursor and goes to screen 21 or 43, depending on the text form.
			if (Events.has(87))
			{
				Config.stageSelectIndex = 0;
				changeScreen(!Config.altTextForm ? (short) 21 : (short) 43, (short) 5);
			}
			return;
		}

		((SpriteItem) Board.child(menuId, (Config.stageSelectIndex << 1) + 1)).setVisible(false);

		if (Events.has(13))
		{
			// The cursor wraps over five entries, 0 to 4.
			Config.stageSelectIndex = Config.stageSelectIndex < 4 ? ++Config.stageSelectIndex : (byte) 0;
		}
		else
		{
			Config.stageSelectIndex = Config.stageSelectIndex > 0 ? --Config.stageSelectIndex : (byte) 4;
		}

		// The soft keys follow the check sprite of the newly selected entry.
		GameLogic.updateStageSoftKeys((SpriteItem) Board.child(menuId, Config.stageSelectIndex << 1));
		((SpriteItem) Board.child(menuId, (Config.stageSelectIndex << 1) + 1)).setVisible(true);
	}

	public final void enterStageSelectAgain()
	{
		enterStageSelect();
	}

	public final void updateStageSelectAgain()
	{
		updateStageSelect();
	}

	public final void enterFinalResult()
	{
		// The stage index goes back to 0 before the result pane is built.
		Config.stageIndex = 0;
		Panes.createPane(!Config.altTextForm ? (byte) 25 : (byte) 24);
		// The score of the finished stages is inserted into its table here.
		GameLogic.insertStageScore();
		windowManager.setSoftKeys(17, (byte) 86, 23, (byte) 61, true);
	}

	public final void updateFinalResult()
	{
		// Down and up scroll the list in child 2. The list arrows follow the directions in which
		// it can still scroll.
		if (Events.has(13))
		{
			int menuId = Panes.indexOf(!Config.altTextForm ? 25 : 24);
			Widget list = (Widget) Board.child(menuId, 2);
			GameLogic.showListArrows(menuId, list.canScrollUp, list.canScrollDown, 13);
			GameLogic.showTextArrows(list, false);
		}
		else if (Events.has(12))
		{
			int menuId = Panes.indexOf(!Config.altTextForm ? 25 : 24);
			Widget list = (Widget) Board.child(menuId, 2);
			GameLogic.showListArrows(menuId, list.canScrollUp, list.canScrollDown, 12);
			GameLogic.showTextArrows(list, false);
		}
		else if (Events.has(86))
		{
			// Confirm opens the first score table (index 0) on screen 34.
			Config.scoreTableIndex = 0;
			changeScreen((short) 34, (short) 18);
		}
		else if (Events.has(61))
		{
			changeScreen((short) 10, (short) 26);
		}

		// Events 33 and 34 put the list arrows back to idle.
		if (Events.has(33) || Events.has(34))
		{
			GameLogic.showListArrows(Panes.indexOf(!Config.altTextForm ? 25 : 24), false, false, 45);
		}
	}

	public final void enterStageIntro()
	{
		// The stage points restart at 0 at the start of every stage intro.
		Sound.play(2, -1);
		Panes.createPane((byte) 5);
		Panes.createPaneOptions(!Config.altTextForm ? (byte) 47 : (byte) 46, false, false);
		windowManager.setSoftKeys(17, (byte) 86, 23, (byte) 61, true);
		Config.stagePoints = 0;
	}

	public final void updateStageIntro()
	{
		// The list arrows are reset at the start of every call. Scroll events below set them again
		// in the same call.
		GameLogic.showListArrows(Panes.indexOf(!Config.altTextForm ? 47 : 46), false, false, 45);

		if (Events.has(86))
		{
			// Confirm starts the next stage on screen 38 while choices remain; once stageIndex
			// reaches the number of choices, it goes to screen 30.
			if (Config.stageIndex < Config.stageChoices.length)
			{
				changeScreen((short) 38, (short) 18);
			}
			else
			{
				changeScreen((short) 30, (short) 18);
			}
		}
		else if (Events.has(12))
		{
			int menuId = Panes.indexOf(Config.altTextForm ? 46 : 47);
			Widget text = (Widget) Board.child(menuId, 2);
			GameLogic.showListArrows(menuId, text.canScrollUp, text.canScrollDown, 12);
			GameLogic.showTextArrows(text, false);
		}
		else if (Events.has(13))
		{
			int menuId = Panes.indexOf(!Config.altTextForm ? 47 : 46);
			Widget text = (Widget) Board.child(menuId, 2);
			GameLogic.showListArrows(menuId, text.canScrollUp, text.canScrollDown, 13);
			GameLogic.showTextArrows(text, false);
		}
		else if (Events.has(61))
		{
			// Back opens screen 31 directly.
			changeScreen((short) 31, (short) 5);
		}

		if (Events.has(33) || Events.has(34))
		{
			GameLogic.showListArrows(Panes.indexOf(!Config.altTextForm ? 47 : 46), false, false, 45);
		}
	}

	public final void enterStageIntroAgain()
	{
		enterStageIntro();
	}

	public final void updateStageIntroAgain()
	{
		updateStageIntro();
	}

	public final void enterQuiz()
	{
		// Input is unlocked and the question for the current stage is chosen before any pane is
		// built.
		Sound.play(2, -1);
		Config.inputLocked = false;
		// Fills Config.questionTextIds. Entry 0 is the question text and entries 1 to 3 are the
		// answers.
		GameLogic.setStageQuestion();

		// The highlighted answer starts at a random position from 1 to 3.
		Config.answerIndex = (byte) Rand.randomInRange(1, 3);

		int paneId = Panes.createPaneOptions((byte) 20, false, false);
		Widget page = (Widget) Board.child(paneId, 0);
		// Page label of the form n/3. Example: questionNumber 0 shows 1/3.
		page.setText(((Config.questionNumber + 1) + "/" + 3).getBytes());

		Panes.createPane((byte) 36);
		GameLogic.showScore(Config.score);

		Widget question = (Widget) Board.elementOfType(paneId, (byte) 5, 0);
		// The question text is passed through TextUtil.selectVariant with the text form flag
		// before it is shown.
		question.setText(TextUtil.selectVariant(ResourceCache.getBytes(Config.questionTextIds[0]), (byte) 42, (byte) 47, (byte) 42, !Config.altTextForm));
		GameLogic.setPanelVisibility(true);
		GameLogic.adjustScrollBar(question);

		windowManager.setSoftKeys(19, (byte) 60, 23, (byte) 61, true);
		GameLogic.showArrows(true, false, true, true);
	}

	/**
	 * Lets the player pick an answer and counts up the score afterwards.
	 */
	public final void updateQuiz()
	{
		// Event 75 drives the score count-up, one step per event. While countScore returns true,
		// another timer posts 75 again.
		if (Events.has(75))
		{
			Board.refresh();
			Board.setAnimating(true);
			if (GameLogic.countScore(Config.score))
			{
				// Normal delay is 20 << countDelayShift ms and the fast delay is 5 ms. Example:
				// shift 2 gives 80 ms per step.
				Timers.start(Timers.create(!Config.fastScoreCount ? 20 << Config.countDelayShift : 5, 75, 0));
			}
			else
			{
				// When counting ends, the points of this question are added to the stage total.
				Config.stagePoints += Config.lastGain;
				short next;
				// Fewer than 3 answered questions leads to screen 38 for the next one. The third
				// leads to the slides, where slide id -1 falls to the default branch, which also
				// opens screen 38.
				if (Config.questionNumber < 3)
				{
					next = 38;
				}
				else
				{
					Config.questionNumber = 0;
					Config.slideTextId = -1;
					next = !Config.altTextForm ? (short) 35 : (short) 44;
				}
				changeScreen(next, (short) 18);
			}
		}

		// After an answer only the count-up above runs; every key below is ignored.
		if (Config.inputLocked)
		{
			return;
		}

		GameLogic.resetScrollBarArrows(Panes.indexOf(16), 45);

		if (Events.has(12))
		{
			GameLogic.scrollQuestion(12);
		}
		else if (Events.has(13))
		{
			GameLogic.scrollQuestion(13);
		}
		else if (Events.has(15))
		{
			// The highlighted answer wraps from 3 back to 1.
			Config.answerIndex = Config.answerIndex < 3 ? ++Config.answerIndex : (byte) 1;
			int paneId = Panes.indexOf(20);
			Panes.setPaused(paneId, false);
			Panes.setReversed(paneId, false);
			// Pane 20 plays forward from frame 0 for right, and backward from its last frame for
			// left.
			Panes.loopFrames[paneId] = 0;
		}
		else if (Events.has(14))
		{
			Config.answerIndex = Config.answerIndex > 1 ? --Config.answerIndex : (byte) 3;
			int paneId = Panes.indexOf(20);
			Panes.setPaused(paneId, false);
			Panes.setReversed(paneId, true);
			Panes.loopFrames[paneId] = (short) (Panes.frameCounts[paneId] - 1);
		}
		else if (Events.has(60))
		{
			// questionNumber counts answered questions, so the count-up above compares it with 3.
			Config.questionNumber++;

			//add points to overall score
			Config.score += GameLogic.pointsFor(Config.questionTextIds[Config.answerIndex] + 1);
			// The first count-up step waits 20 ms, or 5 ms when fast. Later steps use the shifted
			// delay.
			Timers.start(Timers.create(!Config.fastScoreCount ? 20 : 5, 75, 0));
			Config.inputLocked = true;

			//clear arrows
			int paneId = Panes.indexOf(20);
			((Widget) Board.elementOfType(paneId, (byte) 5, 0)).setActive(false);
			((Widget) Board.elementOfType(paneId, (byte) 5, 1)).setActive(false);
		}
		else if (Events.has(61))
		{
			// Back opens screen 31 directly, even during a question.
			changeScreen((short) 31, (short) 5);
		}

		if (Events.has(33) || Events.has(34))
		{
			GameLogic.resetScrollBarArrows(Panes.indexOf(16), 45);
		}
	}

	public final void enterSecondName()
	{
		// Hotkeys are off so the keys reach the text field. Confirming a name or going back turns
		// them on again.
		Board.hotkeysEnabled = false;
		Panes.createPane((byte) 11);
		windowManager.setSoftKeys(19, (byte) 60, 23, (byte) 61, false);
	}

	public final void updateSecondName()
	{
		if (Events.has(60))
		{
			MultiTapTextField field = (MultiTapTextField) Board.elementOfType(Panes.indexOf(11), (byte) 6, 0);
			// A blank name is ignored, as on the first name screen.
			if (new String(field.getText()).trim().length() != 0)
			{
				Board.hotkeysEnabled = true;
				Config.secondPlayerName = field.getText();
				changeScreen((short) 11, (short) 18);
			}
			return;
		}
		// Going back also turns the hotkeys on again, then returns to screen 10.
		if (Events.has(61))
		{
			Board.hotkeysEnabled = true;
			changeScreen((short) 10, (short) 26);
		}
	}

	public final void enterQuestionRound()
	{
		// Each question of the pair game rebuilds this screen, so setup runs once per question.
		Sound.play(2, -1);

		//reset pause state
		Config.inputLocked = false;

		GameLogic.pickPairQuestion();

		// Starts the highlight on a random answer from 1 to 3.
		Config.answerIndex = (byte) Rand.randomInRange(1, 3);

		int paneId = Panes.createPaneOptions((byte) 20, false, false);
		Widget page = (Widget) Board.child(paneId, 0);
		// Page label of the form n/15, for fifteen questions per player.
		page.setText(((Config.questionNumber + 1) + "/" + 15).getBytes());

		// The score pane is shown only when the first game menu entry was chosen.
		if (Config.gameMenuIndex == 0)
		{
			Panes.createPane((byte) 36);
			GameLogic.showScore(Config.score);
		}

		Widget question = (Widget) Board.elementOfType(paneId, (byte) 5, 0);
		question.setText(TextUtil.selectVariant(ResourceCache.getBytes(Config.questionTextIds[0]), (byte) 42, (byte) 47, (byte) 42, !Config.altTextForm));
		GameLogic.setPanelVisibility(true);
		GameLogic.adjustScrollBar(question);

		windowManager.setSoftKeys(19, (byte) 60, 23, (byte) 61, true);
		GameLogic.showArrows(true, false, true, true);
		GameLogic.resetScrollBarArrows(Panes.indexOf(16), 45);
	}

	public final void updateQuestionRound()
	{
		// do not allow selection after answering
		if (Config.inputLocked)
		{
			return;
		}

		// Scroll bar arrows go back to idle before this call's events are handled.
		GameLogic.resetScrollBarArrows(Panes.indexOf(16), 45);

		if (Events.has(12))
		{
			GameLogic.scrollQuestion(12);
		}
		else if (Events.has(13))
		{
			GameLogic.scrollQuestion(13);
		}
		else if (Events.has(15))
		{
			Config.answerIndex = Config.answerIndex < 3 ? ++Config.answerIndex : (byte) 1;
			int paneId = Panes.indexOf(20);
			Panes.setPaused(paneId, false);
			Panes.setReversed(paneId, false);
			Panes.loopFrames[paneId] = 0;
		}
		else if (Events.has(14))
		{
			Config.answerIndex = Config.answerIndex > 1 ? --Config.answerIndex : (byte) 3;
			int paneId = Panes.indexOf(20);
			Panes.setPaused(paneId, false);
			Panes.setReversed(paneId, true);
			Panes.loopFrames[paneId] = (short) (Panes.frameCounts[paneId] - 1);
		}
		else if (Events.has(60))
		{
			// update question counter
			Config.questionNumber++;

			// Byte 0 of the answer record, read from the id after the chosen answer's text id, is
			// what is recorded for the player.
			byte[] answer = ResourceCache.getBytes(Config.questionTextIds[Config.answerIndex] + 1);
			GameLogic.recordAnswer((int) answer[0]);
			Config.inputLocked = true;

			// Questions 1 to 14 go back to screen 11. After the 15th, the verdict on screen 12
			// follows.
			if (Config.questionNumber < 15)
			{
				changeScreen((short) 11, (short) 18);
			}
			else
			{
				//show results
				changeScreen((short) 12, (short) 18);
			}
		}
		else if (Events.has(61))
		{
			changeScreen((short) 31, (short) 5);
		}

		if (Events.has(33) || Events.has(34))
		{
			GameLogic.resetScrollBarArrows(Panes.indexOf(16), 45);
		}
	}

	public final void enterPlayerVerdict()
	{
		// Questions are freed again for the next player.
		GameLogic.setAll(Config.usedQuestions);
		Config.keyRepeat = 0;
		// Armed on every verdict. It matters only after the second player.
		Config.finalHintPending = true;

		Sound.play(3, -1);

		Panes.createPaneOptions((byte) 21, false, false);
		Panes.createPaneOptions((byte) 16, false, false);

		// Counts finished players: 1 after the first verdict and 2 after the second.
		Config.currentPlayer++;

		windowManager.setSoftKeys(17, (byte) 86, -1, (byte) -1, true);
	}

	public final void updatePlayerVerdict()
	{
		if (!Events.has(13) && !Events.has(12))
		{
			// Scroll keys move the verdict text; confirm leads on.
			if (Events.has(86))
			{
				// After the second player's verdict, confirming first swaps in a hint text, and
				// only a second confirm moves to screen 14.
				if (Config.currentPlayer > 1)
				{
					if (!Config.finalHintPending)
					{
						changeScreen((short) 14, (short) 18);
					}
					else
					{
						Config.finalHintPending = false;
						Widget text = (Widget) Board.child(Panes.indexOf(21), 0);
						text.setText(TextUtil.selectVariant(ResourceCache.getBytes(!Config.altTextForm ? 141 : 142), (byte) 42, (byte) 47, (byte) 42, !Config.altTextForm));
						GameLogic.adjustScrollBar(text);
						GameLogic.showTextArrows(text, false);
					}
				}
				else
				{
					// After the first player, confirm goes to screen 13.
					changeScreen((short) 13, (short) 18);
				}
			}
		}
		else
		{
			// Scrolling resizes the scroll bar and refreshes the text arrows.
			Widget text = (Widget) Board.child(Panes.indexOf(21), 0);
			GameLogic.adjustScrollBar(text);
			GameLogic.showTextArrows(text, false);
		}

		if (Events.has(33) || Events.has(34))
		{
			GameLogic.resetScrollBarArrows(Panes.indexOf(16), 45);
		}
	}

	public final void enterNextPlayerPrompt()
	{
		// Question numbering restarts for the second player.
		Config.questionNumber = 0;
		Sound.play(3, -1);

		// Pane 23 is used with the alternative text form and pane 22 with the normal one.
		Panes.createPane(Config.altTextForm ? (byte) 23 : (byte) 22);

		Widget page = (Widget) Board.elementOfType(Panes.indexOf(Config.altTextForm ? 23 : 22), (byte) 5, 0);
		// Text 43 is shown through TextUtil.selectVariant with the text form flag.
		page.setText(TextUtil.selectVariant(ResourceCache.getBytes(43), (byte) 42, (byte) 47, (byte) 42, !Config.altTextForm));

		windowManager.setSoftKeys(24, (byte) 63, 25, (byte) 65, false);
	}

	public final void updateNextPlayerPrompt()
	{
		// Event 63 starts the second player on screen 11; event 65 returns to screen 10.
		if (Events.has(63))
		{
			changeScreen((short) 11, (short) 18);
			return;
		}
		if (Events.has(65))
		{
			changeScreen((short) 10, (short) 26);
		}
	}

	public final void enterPairVerdict()
	{
		Sound.play(3, -1);
		// One pane and a single confirm key leading to screen 15.
		Panes.createPane((byte) 28);
		windowManager.setSoftKeys(17, (byte) 60, -1, (byte) -1, false);
	}

	public final void updatePairVerdict()
	{
		if (Events.has(60))
		{
			changeScreen((short) 15, (short) 18);
		}
	}

	public final void enterSummary()
	{
		Sound.play(3, -1);
		// The player counter is reset for the next pair game.
		Config.currentPlayer = 0;
		Panes.createPane((byte) 29);
		// A history entry for this pair game is added once, when the summary is entered.
		GameLogic.addPairHistoryEntry();
		Board.refresh();
	}

	public final void updateSummary()
	{
		if (Events.has(61))
		{
			changeScreen((short) 10, (short) 18);
			return;
		}
		if (Events.has(86))
		{
			// Score table index 3 selects the pair history, shown on screen 17.
			Config.scoreTableIndex = 3;
			changeScreen((short) 17, (short) 26);
		}
	}

	public final void enterPracticeMenu()
	{
		// The memory round, score and stage points restart for practice. The perfect-run flag and
		// the sequence are reset too.
		Config.memoryRound = 0;

		//clear summary
		Config.score = 0;
		Config.stagePoints = 0;

		Config.perfectRun = true;
		GameLogic.resetArray(Config.memorySequence);

		Config.dartsMenuIndex = 0;

		Sound.play(1, -1);

		// Menu intro animation from frame 0 to 15. Scrolling waits until pane 26 reaches 15.
		Panes.createPaneAnimated((byte) 26, 0, 15, false);
		windowManager.setSoftKeys(19, (byte) 60, 18, (byte) 61, true);
		GameLogic.showArrows(false, true, false, true);
	}

	public final void updatePracticeMenu()
	{
		if (!Events.has(13) && !Events.has(12))
		{
			if (Events.has(61))
			{
				changeScreen((short) 10, (short) 26);
				return;
			}
			if (!Events.has(60))
			{
				return;
			}
			// Entry 0 uses slide 62, which updateSlides routes to screen 28. Entry 1 uses slide
			// 61, routed to screen 20.
			switch (Config.practiceMenuIndex)
			{
				case 0:
					Config.slideTextId = 62;
					changeScreen(!Config.altTextForm ? (short) 35 : (short) 44, (short) 26);
					return;
				case 1:
					Config.slideTextId = 61;
					changeScreen(!Config.altTextForm ? (short) 35 : (short) 44, (short) 26);
					return;
				default:
					return;
			}
		}

		//do not allow selection before the intro animation is done
		if (Panes.positions[Panes.indexOf(26)] < 15)
		{
			return;
		}

		// Fonts 7 and 3 mark unselected and selected entries, with wrapping over Tables.modeItems.
		int listId = Panes.indexOf(27);
		((Widget) Board.child(listId, Config.practiceMenuIndex)).setFont((byte) 7);

		if (Events.has(13))
		{
			Config.practiceMenuIndex = Config.practiceMenuIndex < Tables.modeItems.length - 1 ? ++Config.practiceMenuIndex : (byte) 0;
		}
		else
		{
			Config.practiceMenuIndex = Config.practiceMenuIndex > 0 ? --Config.practiceMenuIndex : (byte) (Tables.modeItems.length - 1);
		}

		Widget button = (Widget) Board.child(listId, Config.practiceMenuIndex);
		button.setFont((byte) 3);

		// The shared cursor pane 19 moves to 5 pixels above the new button.
		Panes.setOffset(Panes.indexOf(19), (short) 0, (short) (button.bounds.top - 5));
	}

	public final void enterDartsMenu()
	{
		//clear summary
		Config.score = 0;
		Config.stagePoints = 0;

		Sound.play(1, -1);

		// Uses the same menu panes as the practice menu, with Tables.playItems as entries.
		Panes.createPaneAnimated((byte) 26, 0, 15, false);
		windowManager.setSoftKeys(19, (byte) 60, 18, (byte) 61, true);
		GameLogic.showArrows(false, true, false, true);
	}

	public final void updateDartsMenu()
	{
		if (!Events.has(13) && !Events.has(12))
		{
			if (Events.has(61))
			{
				changeScreen((short) 27, (short) 26);
				return;
			}
			if (Events.has(60))
			{
				// Confirm is ignored until the intro animation reaches frame 15.
				if (Panes.positions[Panes.indexOf(26)] < 15)
				{
					return;
				}
				// Entry 0 opens screen 19 and entry 1 opens screen 29.
				switch (Config.dartsMenuIndex)
				{
					case 0:
						changeScreen((short) 19, (short) 26);
						return;
					case 1:
						changeScreen((short) 29, (short) 26);
						break;
					default:
						break;
				}
			}
			return;
		}

		if (Panes.positions[Panes.indexOf(26)] < 15)
		{
			return;
		}

		int listId = Panes.indexOf(27);
		((Widget) Board.child(listId, Config.dartsMenuIndex)).setFont((byte) 7);

		if (Events.has(13))
		{
			// Wraps over Tables.playItems, like the other menus.
			Config.dartsMenuIndex = Config.dartsMenuIndex < Tables.playItems.length - 1 ? ++Config.dartsMenuIndex : (byte) 0;
		}
		else
		{
			Config.dartsMenuIndex = Config.dartsMenuIndex > 0 ? --Config.dartsMenuIndex : (byte) (Tables.playItems.length - 1);
		}

		Widget button = (Widget) Board.child(listId, Config.dartsMenuIndex);
		button.setFont((byte) 3);

		Panes.setOffset(Panes.indexOf(19), (short) 0, (short) (button.bounds.top - 5));
	}

	public final void enterTableMenu()
	{
		// Table scrolling restarts at the top with the first row selected.
		Config.tableTopRow = 0;
		Config.tableSelectedRow = 0;

		Sound.play(1, -1);

		// Intro animation from frame 0 to 21. Both confirm and scrolling wait for it.
		Panes.createPaneAnimated((byte) 30, 0, 21, false);
		((Widget) Board.elementOfType(Panes.indexOf(30), (byte) 5, 0)).setText(39);
		windowManager.setSoftKeys(19, (byte) 60, 18, (byte) 61, true);
		GameLogic.showArrows(false, true, false, true);
	}

	public final void updateTableMenu()
	{
		if (!Events.has(13) && !Events.has(12))
		{
			if (Events.has(61))
			{
				changeScreen((short) 10, (short) 26);
				return;
			}
			if (Events.has(60))
			{
				if (Panes.positions[Panes.indexOf(30)] < 21)
				{
					return;
				}
				// Index 3 opens the pair history on screen 17; the other tables open on screen 34.
				if (Config.scoreTableIndex != 3)
				{
					changeScreen((short) 34, (short) 26);
					return;
				}
				changeScreen((short) 17, (short) 26);
			}
			return;
		}

		if (Panes.positions[Panes.indexOf(30)] < 21)
		{
			return;
		}

		int listId = Panes.indexOf(31);
		((Widget) Board.child(listId, Config.scoreTableIndex)).setFont((byte) 7);

		if (Events.has(13))
		{
			Config.scoreTableIndex = Config.scoreTableIndex < Tables.choiceItems.length - 1 ? ++Config.scoreTableIndex : (byte) 0;
		}
		else
		{
			Config.scoreTableIndex = Config.scoreTableIndex > 0 ? --Config.scoreTableIndex : (byte) (Tables.choiceItems.length - 1);
		}

		Widget button = (Widget) Board.child(listId, Config.scoreTableIndex);
		button.setFont((byte) 3);

		Panes.setOffset(Panes.indexOf(19), (short) 0, (short) (button.bounds.top - 5));
	}

	public final void enterPairHistory()
	{
		Config.tableTopRow = 0;
		Sound.play(3, -1);
		Panes.createPane((byte) 49);
		Panes.createPaneOptions((byte) 16, false, false);
		// -1 builds the first page without a scroll step, and also sets Config.tableHasEntries for
		// the soft keys below.
		GameLogic.scrollHistoryPage(-1);
		// The confirm key (60) is offered only when the table has entries.
		windowManager.setSoftKeys(Config.tableHasEntries ? 195 : -1, Config.tableHasEntries ? (byte) 60 : (byte) -1, 18, (byte) 61, true);
	}

	public final void updatePairHistory()
	{
		// Back returns to the table menu on screen 16. Confirm opens screen 41 directly.
		if (Events.has(61))
		{
			changeScreen((short) 16, (short) 26);
		}
		else if (Events.has(13))
		{
			GameLogic.scrollHistoryPage(13);
		}
		else if (Events.has(12))
		{
			GameLogic.scrollHistoryPage(12);
		}
		else if (Events.has(60))
		{
			changeScreen((short) 41, (short) 5);
		}

		if (Events.has(33) || Events.has(34))
		{
			GameLogic.resetScrollBarArrows(Panes.indexOf(16), 45);
		}
		if (Events.has(33) || Events.has(34))
		{
			GameLogic.resetScrollBarArrows(Panes.indexOf(16), 45);
		}
	}

	public final void enterScoreTable()
	{
		// Any error while building the table is swallowed. The screen then stays as far as it got.
		try
		{
			Sound.play(3, -1);
			Panes.createPane((byte) 50);
			Panes.createPaneOptions((byte) 16, false, false);
			// As with the pair history, -1 builds the first page and sets tableHasEntries.
			GameLogic.scrollScoreTablePage(-1);
			windowManager.setSoftKeys(Config.tableHasEntries ? 195 : -1, Config.tableHasEntries ? (byte) 60 : (byte) -1, 18, (byte) 61, true);
			return;
		}
		catch (Throwable t)
		{
			return;
		}
	}

	public final void updateScoreTable()
	{
		if (Events.has(13))
		{
			GameLogic.scrollScoreTablePage(13);
		}
		else if (Events.has(12))
		{
			GameLogic.scrollScoreTablePage(12);
		}
		else if (Events.has(61))
		{
			changeScreen((short) 16, (short) 26);
		}
		else if (Events.has(60))
		{
			changeScreen((short) 41, (short) 5);
		}

		if (Events.has(33) || Events.has(34))
		{
			GameLogic.resetScrollBarArrows(Panes.indexOf(16), 45);
		}
		if (Events.has(33) || Events.has(34))
		{
			GameLogic.resetScrollBarArrows(Panes.indexOf(16), 45);
		}
	}

	public final void enterDartsSolo()
	{
		Sound.stop(true);
		// Solo darts start with 30 darts and 301 points.
		Config.soloDartsLeft = 30;
		Config.soloPointsLeft = 301;
		Config.inputLocked = false;
		Config.canThrow = true;

		Panes.createPaneOptions((byte) 38, false, false);
		Panes.createPaneOptions((byte) 36, false, false);

		// The two lane panes stay hidden and paused until a throw uses them.
		int upperLaneId = Panes.createPaneAnimated((byte) 39, 0, 0, true);
		Panes.setPaused(upperLaneId, true);
		Panes.setHidden(upperLaneId, true);

		int lowerLaneId = Panes.createPaneAnimated((byte) 40, 0, 0, true);
		Panes.setPaused(lowerLaneId, true);
		Panes.setHidden(lowerLaneId, true);

		Panes.createPaneAnimated((byte) 37, 0, 0, true);

		// Two repeating timers move the aim cursors, posting 76 every 90 ms and 77 every 123 ms,
		// so the two axes move at different rates.
		Timers.start(Config.aimTimerX = Timers.create(90, 76, true));
		Timers.start(Config.aimTimerY = Timers.create(123, 77, true));

		GameLogic.showScore(Config.score);
		GameLogic.showDartsLeft();
		// Added after showScore, so the display still shows the old score while the count-up later
		// runs towards the raised value.
		Config.score += 20000;

		windowManager.setSoftKeys(58, (byte) 60, 23, (byte) 61, false);
	}

	/**
	 * Moves the aim cursors and throws a dart at the point where they cross.
	 */
	public final void updateDartsSolo()
	{
		// Same count-up as the quiz, driven by event 75.
		if (Events.has(75))
		{
			Board.refresh();
			if (GameLogic.countScore(Config.score))
			{
				Timers.start(Timers.create(!Config.fastScoreCount ? 20 << Config.countDelayShift : 5, 75, 0));
			}
			else
			{
				Config.stagePoints += Config.lastGain;
				short next;
				// Outside the first game menu entry, the points of this session become the score,
				// are stored in practice table 0, and table 1 is shown on screen 34.
				if (Config.gameMenuIndex != 0)
				{
					Config.score = Config.stagePoints;
					GameLogic.insertPracticeScore((byte) 0);
					Config.scoreTableIndex = 1;
					next = 34;
				}
				else
				{
					Config.slideTextId = -32;
					next = !Config.altTextForm ? (short) 32 : (short) 45;
				}
				changeScreen(next, (short) 18);
			}
		}

		// Each aim timer event moves one cursor. They run independently of key input.
		if (Events.has(76))
		{
			GameLogic.moveCursorX();
		}
		if (Events.has(77))
		{
			GameLogic.moveCursorY();
		}
		if (Events.has(60))
		{
			// A throw needs unlocked input and no dart in flight.
			if (!Config.inputLocked)
			{
				if (!Config.canThrow)
				{
					return;
				}
				int[] cursor = GameLogic.cursorPosition();
				// Cursor position relative to the board center at (120, 151), with y pointing up.
				// Example: cursor (130, 140) gives x 10, y 11.
				int x = cursor[0] - 120;
				int y = 151 - cursor[1];

				// The quadrant chooses the flight animation and is also passed to the scoring with
				// the same offsets.
				byte quadrant = GameLogic.quadrantOf(x, y);
				GameLogic.startDartFlight(quadrant, cursor[0], cursor[1]);
				GameLogic.scoreThrow(quadrant, x, y);
				// One dart at a time; canThrow is set again only when the dart lands.
				Config.canThrow = false;
			}
		}
		else if (Events.has(61))
		{
			changeScreen((short) 31, (short) 5);
		}

		// Set when the result animation finishes. It is cleared at once so the count-up starts
		// only once per throw.
		if (Config.resultAnimDone)
		{
			Config.resultAnimDone = false;
			Timers.start(Timers.create(!Config.fastScoreCount ? 20 : 5, 75, 0));
		}
	}

	public final void enterDartsDuel()
	{
		Sound.stop(true);
		// Player one starts. Each player has 12 darts and 301 points.
		Config.playerOneTurn = true;
		Config.inputLocked = false;
		Config.playerOneDartsLeft = 12;
		Config.playerOnePointsLeft = 301;
		Config.playerTwoDartsLeft = 12;
		Config.playerTwoPointsLeft = 301;
		Config.canThrow = true;

		Panes.createPaneOptions((byte) 38, false, false);
		Board.refresh();

		int upperLaneId = Panes.createPaneAnimated((byte) 39, 0, 0, true);
		Panes.setPaused(upperLaneId, true);
		Panes.setHidden(upperLaneId, true);

		int lowerLaneId = Panes.createPaneAnimated((byte) 40, 0, 0, true);
		Panes.setPaused(lowerLaneId, true);
		Panes.setHidden(lowerLaneId, true);

		int resultId = Panes.createPaneAnimated((byte) 37, 0, 0, true);
		GameLogic.showDartsLeft();

		((Widget) Board.child(resultId, 0)).setText(153);
		// Pane 37 starts at once with text 153.
		Panes.setPaused(resultId, false);

		// Same aim timers as solo play.
		Timers.start(Config.aimTimerX = Timers.create(90, 76, true));
		Timers.start(Config.aimTimerY = Timers.create(123, 77, true));
	}

	public final void updateDartsDuel()
	{
		if (Events.has(76))
		{
			GameLogic.moveCursorX();
		}
		if (Events.has(77))
		{
			GameLogic.moveCursorY();
		}
		// Throwing follows the same rules and center offsets as updateDartsSolo.
		if (Events.has(60))
		{
			if (!Config.inputLocked)
			{
				if (!Config.canThrow)
				{
					return;
				}
				int[] cursor = GameLogic.cursorPosition();
				int x = cursor[0] - 120;
				int y = 151 - cursor[1];

				byte quadrant = GameLogic.quadrantOf(x, y);
				GameLogic.startDartFlight(quadrant, cursor[0], cursor[1]);
				GameLogic.scoreThrow(quadrant, x, y);
				Config.canThrow = false;
			}
		}
		else if (Events.has(61))
		{
			changeScreen((short) 31, (short) 5);
		}
		else if (Events.has(86))
		{
			// Event 86 opens screen 37 directly.
			changeScreen((short) 37, (short) 5);
		}

		// After each result animation the next turn is prepared while input is unlocked. A locked
		// input ends the duel with a confirm key instead.
		if (Config.resultAnimDone)
		{
			Config.resultAnimDone = false;

			if (!Config.inputLocked)
			{
				Widget counter = (Widget) Board.elementOfType(Panes.indexOf(38), (byte) 5, 0);
				// Shows the points left for the player whose turn it now is.
				counter.setText(("" + (Config.playerOneTurn ? Config.playerOnePointsLeft : Config.playerTwoPointsLeft)).getBytes());

				int upperLaneId = Panes.indexOf(39);
				Panes.setFrame(upperLaneId, 0);
				Panes.setHidden(upperLaneId, true);

				int lowerLaneId = Panes.indexOf(40);
				Panes.setFrame(lowerLaneId, 0);
				Panes.setHidden(lowerLaneId, true);
				Config.canThrow = true;

				GameLogic.showDartsLeft();
				// The lanes are reset and hidden, throwing is enabled again, and the darts count
				// and turn marker are refreshed before the redraw.
				GameLogic.highlightTurnPlayer();

				windowManager.redraw();
				windowManager.setSoftKeys(58, (byte) 60, 23, (byte) 61, false);
				return;
			}
			// Only the confirm (86) and back keys remain once input is locked.
			windowManager.setSoftKeys(17, (byte) 86, 23, (byte) 61, false);
		}
	}

	/**
	 * Adds a new symbol to the memory sequence and starts playing it back.
	 */
	public final void enterMemory()
	{
		// Hotkeys are off during play; they come back when the round ends or on back.
		Sound.stop(true);
		// The input position, the playback position and the last pressed symbol restart for the
		// new round.
		Board.hotkeysEnabled = false;
		Config.inputLocked = false;
		Config.inputIndex = 0;
		Config.playbackIndex = 0;
		Config.pressedSymbol = 0;

		Panes.createPane((byte) 41);
		Panes.createPane((byte) 36);
		Panes.createPaneAnimated((byte) 37, 0, 0, true);

		// reroll to avoid the same symbol three times in a row
		byte symbol;
		// Rerolls only while the roll matches both recent symbols. Example: recent [1, 1] rerolls
		// a 1; recent [0, 1] never rerolls.
		for (symbol = (byte) Rand.randomInRange(0, 2); symbol == Config.recentSymbols[0] && symbol == Config.recentSymbols[1]; symbol = (byte) Rand.randomInRange(0, 2))
		{
		}
		// One new symbol per round, stored at the round index, so round n plays back n+1 symbols.
		Config.memorySequence[Config.memoryRound] = symbol;
		// Shifts the two-entry history, so the newest symbol ends in slot 1.
		Config.recentSymbols[0] = Config.recentSymbols[1];
		Config.recentSymbols[1] = symbol;

		GameLogic.showScore(Config.score);

		//store start score
		if (Config.memoryRound == 0)
		{
			Config.memoryStartScore = Config.score;
		}

		windowManager.setSoftKeys(-1, (byte) -1, 23, (byte) 61, false);

		// Once the countdown is over (below 0), playback starts after 350 ms. Before that, the
		// countdown step (event 85) comes after 400 ms.
		if (Config.introCountdown < 0)
		{
			Timers.start(Timers.create(350, 78, 0));
			return;
		}
		// Used only while introCountdown is 0 or more, which includes the first round after
		// enterGameMenu set it to 4.
		Timers.start(Timers.create(400, 85, 0));
	}

	/**
	 * Plays back the sequence, checks the player's input and counts down before the start.
	 */
	public final void updateMemory()
	{
		// Keeps this handler running every frame during playback and input.
		forceUpdate = true;

		if (Config.introCountdown < 0)
		{
			// Input counts only after playback has gone past the last symbol of the round, and
			// only on event 44. The same event is posted by the 350 ms timer started below.
			if (Config.playbackIndex > Config.memoryRound && Events.has(44))
			{
				// With no symbol lit, a key press is checked against the expected symbol and
				// lights it. A later event 44 with the pressed symbol lit turns it off and counts
				// the input.
				if (!GameLogic.isHighlighted(Config.pressedSymbol) && !symbolHighlighted)
				{
					// Event 5 stands for symbol 0, events 2, 4, 6 and 8 for symbol 1, and events
					// 1, 3, 7 and 9 for symbol 2.
					if (Events.has(5))
					{
						// A wrong symbol locks the input; the mistake is acted on when the symbol
						// goes off.
						if (Config.memorySequence[Config.inputIndex] != 0)
						{
							Config.inputLocked = true;
						}
						GameLogic.highlight((byte) 0);
						Config.pressedSymbol = 0;
					}
					else if (!Events.has(2) && !Events.has(4) && !Events.has(6) && !Events.has(8))
					{
						if (Events.has(1) || Events.has(3) || Events.has(7) || Events.has(9))
						{
							if (Config.memorySequence[Config.inputIndex] != 2)
							{
								Config.inputLocked = true;
							}
							GameLogic.highlight((byte) 2);
							Config.pressedSymbol = 2;
						}
					}
					else
					{
						if (Config.memorySequence[Config.inputIndex] != 1)
						{
							Config.inputLocked = true;
						}
						GameLogic.highlight((byte) 1);
						Config.pressedSymbol = 1;
					}
					try
					{
						// Posts 44 after 350 ms so the lit symbol is turned off and counted.
						// Errors while creating it are ignored.
						Timers.start(Timers.create(350, 44, 0));
					}
					catch (Exception ex)
					{
					}
				}
				else if (symbolHighlighted && GameLogic.isHighlighted(Config.pressedSymbol))
				{
					// Turns the symbol off, then advances the input position.
					GameLogic.unhighlight(Config.pressedSymbol);
					Config.inputIndex++;

					// A mistake still ends the round: the round counter rises, text 60 shows and
					// the perfect run is lost.
					if (Config.inputLocked)
					{
						//incorrect attempt
						Config.memoryRound++;
						int resultId = Panes.indexOf(37);
						((Widget) Board.child(resultId, 0)).setText(60);
						Config.perfectRun = false;
						Panes.setPaused(resultId, false);
						Board.refresh();
					}
					else if (Config.inputIndex > Config.memoryRound)
					{
						//add score of current round
						Config.score += Tables.roundScores[Config.memoryRound];
						// The round is complete when the input position passes the round index.
						// Example: in round 2, the third correct input makes inputIndex 3, greater
						// than 2. The points for that round come from Tables.roundScores.
						Config.memoryRound++;
						int resultId = Panes.indexOf(37);
						((Widget) Board.child(resultId, 0)).setText(59);
						Panes.setPaused(resultId, false);
						Board.refresh();
					}
				}
			}

			// Event 78 lights the symbol at playbackIndex. Event 79, 350 ms later, turns it off.
			if (Events.has(78))
			{
				//show next symbol of the sequence
				GameLogic.highlight(Config.memorySequence[Config.playbackIndex]);
				Timers.start(Timers.create(350, 79, 0));
			}

			if (Events.has(79))
			{
				//hide it again
				GameLogic.unhighlight(Config.memorySequence[Config.playbackIndex]);
				// The next symbol is scheduled only while symbols remain. playbackIndex still
				// rises, so it ends at memoryRound+1 and unlocks input. Example: in round 1, two
				// symbols play and playbackIndex ends at 2.
				if (Config.playbackIndex < Config.memoryRound)
				{
					Timers.start(Timers.create(350, 78, 0));
				}
				Config.playbackIndex++;
			}

			if (Config.resultAnimDone)
			{
				// One-shot flag. It starts the count-up by posting 75.
				Config.resultAnimDone = false;
				int progressId = Panes.indexOf(41);
				Events.post(75);

				// After round 10, a perfect run adds 3500. Otherwise at least 1000 points are
				// granted over the start score. Example: start 5000 and score 5600 gives 6000.
				if (Config.memoryRound == 10)
				{
					if (Config.perfectRun)
					{
						Config.score += 3500;
					}
					else if (Config.score - Config.memoryStartScore < 1000)
					{
						Config.score = 1000 + Config.memoryStartScore;
					}
				}

				RectElement bar = (RectElement) Board.elementOfType(progressId, (byte) 4, 0);
				// Progress bar width scales with rounds played. Example: 4 rounds and a full width
				// of 200 give 80.
				bar.setSize(Config.memoryRound * Config.barFullWidth / 10, bar.bounds.getHeight());
			}

			if (Events.has(75))
			{
				Board.refresh();
				if (GameLogic.countScore(Config.score))
				{
					Timers.start(Timers.create(!Config.fastScoreCount ? 20 << Config.countDelayShift : 5, 75, 0));
				}
				else
				{
					Config.stagePoints += Config.lastGain;
					Board.hotkeysEnabled = true;

					// Fewer than 10 rounds goes to screen 20 for the next round.
					if (Config.memoryRound < 10)
					{
						changeScreen((short) 20, (short) 5);
					}
					else if (Config.gameMenuIndex != 0)
					{
						// In practice, the session's points become the score and go into practice
						// table 1, and table 2 is shown on screen 34.
						Config.score = Config.stagePoints;
						GameLogic.insertPracticeScore((byte) 1);
						Config.scoreTableIndex = 2;
						changeScreen((short) 34, (short) 18);
					}
					else
					{
						Config.slideTextId = -32;
						changeScreen(!Config.altTextForm ? (short) 32 : (short) 45, (short) 18);
					}
				}
			}
		}
		// countdown before the first round
		else if (Events.has(85))
		{
			Widget counter = (Widget) Board.child(Panes.indexOf(37), 0);
			counter.setVisible(true);

			// Counts down on event 85, every 800 ms. introCountdown 4 shows 3, then 2 and 1, then
			// text 67 at 1; at 0 the counter hides and playback starts after 700 ms.
			if (Config.introCountdown > 1)
			{
				counter.setText(("" + (Config.introCountdown - 1)).getBytes());
				Timers.start(Timers.create(800, 85, 0));
			}
			else if (Config.introCountdown > 0)
			{
				counter.setText(67);
				Timers.start(Timers.create(800, 85, 0));
			}
			else
			{
				// The keypad labels are hidden only when playback begins.
				counter.setVisible(false);
				GameLogic.hideKeypadLabels();
				Timers.start(Timers.create(700, 78, 0));
			}

			// Drops to -1 after the last step, which switches future calls to the playing branch.
			Config.introCountdown--;
		}

		if (Events.has(61))
		{
			// Back re-enables the hotkeys before opening screen 31.
			Board.hotkeysEnabled = true;
			changeScreen((short) 31, (short) 5);
		}
	}

	public final void enterPuzzle()
	{
		Sound.stop(true);
		// Unlike the memory game, the hotkeys stay on during the puzzle.
		Board.hotkeysEnabled = true;
		Config.inputLocked = false;

		Panes.createPane((byte) 42);
		Panes.createPaneAnimated((byte) 37, 0, 0, true);
		Panes.createPane((byte) 36);

		// One of the texts from 739 to 744 is picked and split into the words to order.
		int textId = Rand.randomInRange(739, 744);
		byte[] text = ResourceCache.getBytes(textId);
		Config.puzzleWords = GameLogic.splitWords(text);

		GameLogic.shuffleWordOrder();
		// Home positions are computed after shuffling, so they follow the shuffled order.
		Config.tileHomePositions = GameLogic.layoutWordPositions();

		// Board.globalCount is reset before the word tiles are built.
		Board.globalCount = 0;
		GameLogic.buildWordTiles(Config.puzzleWords);

		// -1 means no flash sequence is running; key input in updatePuzzle is accepted only in
		// that state.
		Config.flashStep = -1;

		// The clock ticks once per second through event 85. Its timer id is kept so it can be
		// cancelled.
		Timers.start(Config.puzzleTimerId = Timers.create(1000, 85, 0));

		GameLogic.showScore(Config.score);
		windowManager.setSoftKeys(19, (byte) 60, 23, (byte) 61, true);
		GameLogic.showArrows(false, true, false, true);
	}

	/**
	 * Reveals and places the puzzle pieces while the clock runs down.
	 */
	public final void updatePuzzle()
	{
		// Same count-up as the other games. When it ends, the puzzle data is dropped before the
		// slides.
		if (Events.has(75))
		{
			Board.refresh();
			Board.setAnimating(true);

			if (GameLogic.countScore(Config.score))
			{
				Timers.start(Timers.create(!Config.fastScoreCount ? 20 << Config.countDelayShift : 5, 75, 0));
			}
			else
			{
				Config.tileItems = null;
				Config.puzzleWords = null;
				Config.stagePoints += Config.lastGain;
				Config.slideTextId = -32;
				changeScreen(!Config.altTextForm ? (short) 32 : (short) 45, (short) 18);
			}
			windowManager.redraw();
		}

		// Keys are handled only while no flash runs.
		if (Config.flashStep < 0)
		{
			if (Events.has(60))
			{
				// Confirm starts a flash of 100 ms steps on event 81 while unplaced tiles remain.
				// The tile itself is placed when the flash ends.
				if (Config.placedCount < Config.placedTiles.length)
				{
					Config.flashStep++;
					Timers.start(Timers.create(100, 81, 0));
				}
			}
			else if (Events.has(84))
			{
				// Event 84 needs at least one placed tile; it returns one.
				if (Config.placedCount <= 0)
				{
					return;
				}
				GameLogic.placeOrReturnTile(84);
				// The remove key (84) stays on the soft keys only while tiles remain placed.
				if (Config.placedCount > 0)
				{
					windowManager.setSoftKeys(19, (byte) 60, 56, (byte) 84, true);
				}
				else
				{
					windowManager.setSoftKeys(19, (byte) 60, 23, (byte) 61, true);
				}
			}
			else if (Events.has(83))
			{
				//stop the clock
				if (Config.puzzleSecondsLeft > 0)
				{
					// Finishing early stops the clock and drops a tick that is already queued.
					Timers.cancel(Config.puzzleTimerId);
					Events.remove(85);
				}

				int resultId = Panes.indexOf(37);
				Widget result = (Widget) Board.child(resultId, 0);

				// Solving adds 20000. Otherwise the score becomes the base score plus 1000.
				if (GameLogic.isSolved())
				{
					Config.score += 20000;
					result.setText(59);
				}
				else
				{
					//less score if the puzzle is not solved
					Config.score = Config.baseScore + 1000;
					result.setText(60);
				}

				Panes.setPaused(resultId, false);
				Events.remove(85);
				// Input is locked and the soft keys cleared while the result shows.
				Config.inputLocked = true;

				windowManager.setSoftKeys(-1, (byte) -1, -1, (byte) -1, true);
			}
			else if (Events.has(13))
			{
				// Tile selection moves only while some tile is unplaced and time remains.
				if (Config.placedCount != Config.placedTiles.length && Config.puzzleSecondsLeft != 0)
				{
					GameLogic.stepTileSelection(13);
				}
			}
			else if (Events.has(12))
			{
				if (Config.placedCount != Config.placedTiles.length && Config.puzzleSecondsLeft != 0)
				{
					GameLogic.stepTileSelection(12);
				}
			}
			else if (Events.has(14))
			{
				// Left and right scroll the answer line while input is unlocked.
				if (!Config.inputLocked)
				{
					GameLogic.scrollAnswerLine(14);
				}
			}
			else if (Events.has(15))
			{
				if (!Config.inputLocked)
				{
					GameLogic.scrollAnswerLine(15);
				}
			}
			else if (Events.has(61))
			{
				changeScreen((short) 31, (short) 5);
			}
		}

		if (Events.has(81))
		{
			// Steps 0 and 2 switch the row highlight on and step 1 switches it off. Step 3 ends
			// the flash by posting 82.
			if (Config.flashStep < 3)
			{
				// flash on and off
				GameLogic.setRowHighlight(Config.flashStep % 2 == 0);
				Timers.start(Timers.create(100, 81, 0));
				windowManager.redraw();
				Config.flashStep++;
			}
			else
			{
				// The flash step goes back to -1, which lets keys through again.
				Events.post(82);
				Config.flashStep = -1;
			}
		}

		if (Events.has(82))
		{
			// Places the selected tile once the flash has finished.
			GameLogic.placeOrReturnTile(60);

			// When every tile is placed, the finish key (83) is offered in place of confirm.
			if (Config.placedCount < Config.placedTiles.length)
			{
				windowManager.setSoftKeys(19, (byte) 60, 56, (byte) 84, true);
			}
			else
			{
				windowManager.setSoftKeys(57, (byte) 83, 56, (byte) 84, true);
			}
		}

		if (Events.has(85))
		{
			// One tick per second from the clock timer.
			Config.puzzleSecondsLeft--;
			GameLogic.updateTimer();

			if (Config.puzzleSecondsLeft > 0)
			{
				// after 30 seconds, deduct 1000 points every 5 seconds
				int elapsed;
				// Elapsed seconds are counted from 125. From 30 onwards, every multiple of 5 costs
				// 1000. Example: 95 seconds left is 30 elapsed and costs 1000; 94 left costs
				// nothing.
				if ((elapsed = 125 - Config.puzzleSecondsLeft) >= 30 && elapsed % 5 == 0)
				{
					Config.score -= 1000;
				}
				// The clock timer is created again for every tick, and its new id is stored.
				Timers.start(Config.puzzleTimerId = Timers.create(1000, 85, 0));
			}
			else
			{
				// time's up
				Timers.cancel(Config.puzzleTimerId);
				Events.remove(85);

				// Running out of time scores like an unsolved finish: the base score plus 1000,
				// with text 66.
				Config.score = Config.baseScore + 1000;

				int resultId = Panes.indexOf(37);
				((Widget) Board.child(resultId, 0)).setText(66);
				Panes.setPaused(resultId, false);
				Config.inputLocked = true;
				// Only the finish key (83) is left. Events 75 then follow through resultAnimDone.
				windowManager.setSoftKeys(57, (byte) 83, -1, (byte) -1, true);
			}

			windowManager.redraw();
		}

		// One-shot flag that starts the count-up once the result animation is done.
		if (Config.resultAnimDone)
		{
			Config.resultAnimDone = false;
			Timers.start(Timers.create(!Config.fastScoreCount ? 20 : 5, 75, 0));
		}
	}

	public final void enterIcons()
	{
		Sound.stop(true);
		Board.hotkeysEnabled = true;
		Config.inputLocked = false;
		// Counts icons picked so far, up to 12.
		Config.iconsPlaced = 0;

		Panes.createPaneOptions((byte) 43, false, false);
		Panes.createPane((byte) 36);
		GameLogic.showScore(Config.score);

		windowManager.setSoftKeys(19, (byte) 60, 23, (byte) 61, true);
		GameLogic.showArrows(true, false, true, false);
	}

	/**
	 * Lets the player pick and place twelve icons.
	 */
	public final void updateIcons()
	{
		// Keeps this handler running every frame.
		forceUpdate = true;

		// A request from the board is turned into both arrow events and then cleared.
		if (Board.arrowsRequested)
		{
			Events.post(14);
			Events.post(15);
			Board.arrowsRequested = false;
		}

		if (Events.has(75))
		{
			Board.refresh();
			if (GameLogic.countScore(Config.score))
			{
				Timers.start(Timers.create(!Config.fastScoreCount ? 20 << Config.countDelayShift : 5, 75, 0));
			}
			else
			{
				Config.stagePoints += Config.lastGain;
				Config.slideTextId = -32;
				changeScreen(!Config.altTextForm ? (short) 32 : (short) 45, (short) 18);
			}
		}

		int paneId = Panes.indexOf(43);

		// Until 12 icons are placed, left and right cycle three options and confirm takes one.
		if (Config.iconsPlaced < 12)
		{
			GameLogic.animateArrows(paneId, 45);

			if (Events.has(14))
			{
				// Option text ids are optionBaseTextId plus twice the option. Example: option 2
				// uses base + 4.
				Config.iconOption = Config.iconOption > 0 ? --Config.iconOption : 2;
				((Widget) Board.child(paneId, 3)).setText(Config.optionBaseTextId + (Config.iconOption << 1), Config.altTextForm);
				GameLogic.animateArrows(paneId, 14);
			}
			else if (Events.has(15))
			{
				Config.iconOption = Config.iconOption < 2 ? ++Config.iconOption : 0;
				((Widget) Board.child(paneId, 3)).setText(Config.optionBaseTextId + (Config.iconOption << 1), Config.altTextForm);
				GameLogic.animateArrows(paneId, 15);
			}
			else if (Events.has(60))
			{
				//remember the selection
				Config.chosenTextIds[Config.iconsPlaced] = Config.optionBaseTextId + (Config.iconOption << 1);
				// The chosen text id is stored at the position of this pick, before the count
				// rises.
				Config.iconsPlaced++;

				//show progress
				RectElement bar = (RectElement) Board.elementOfType(paneId, (byte) 4, 0);
				// Bar width scales with picks. Example: 6 picks and a full width of 240 give 120.
				bar.setSize(Config.iconsPlaced * Config.barFullWidth / 12, bar.bounds.getHeight());

				Widget current = (Widget) Board.child(paneId, 3);
				// The points come from the id right after the shown option's text.
				Config.score += GameLogic.pointsFor(current.textId + 1);

				// Before the twelfth pick, the step label advances and new options are loaded.
				// After it, the pane is unpaused to play its ending.
				if (Config.iconsPlaced < 12)
				{
					Widget previous = (Widget) Board.child(paneId, 2);
					Config.stepLabelTextId++;
					previous.setText(Config.stepLabelTextId, Config.altTextForm);
					GameLogic.nextWordOptions();
					current.setText(Config.optionBaseTextId + (Config.iconOption << 1), Config.altTextForm);
				}
				else
				{
					Board.refresh();
					Panes.setPaused(paneId, false);
				}
			}

			if (Events.has(35) || Events.has(36))
			{
				GameLogic.animateArrows(paneId, 45);
			}
		}
		else if (!Events.has(13) && !Events.has(12))
		{
			// After the last pick, confirm caps the round's gain and starts the count-up.
			if (Events.has(86))
			{
				//cap the score of this round
				int excess;
				// Anything above baseScore + 20000 is removed. Example: base 10000 and score 31500
				// gives an excess of 1500, leaving 30000.
				if ((excess = Config.score - Config.baseScore - 20000) > 0)
				{
					Config.score -= excess;
				}

				//clear old text events
				Widget text = (Widget) Board.elementOfType(paneId, (byte) 5, 0);
				// The text widget stops receiving scroll events once the count-up starts.
				Events.unsubscribe(text, (byte) 13);
				Events.unsubscribe(text, (byte) 12);

				Timers.start(Timers.create(!Config.fastScoreCount ? 20 : 5, 75, 0));
			}
		}
		else
		{
			GameLogic.showTextArrows((Widget) Board.elementOfType(paneId, (byte) 5, 0), false);
		}

		// Back opens screen 31 in any state of this game.
		if (Events.has(61))
		{
			changeScreen((short) 31, (short) 5);
		}
	}

	public final void enterWheel()
	{
		Sound.stop(true);
		Config.inputLocked = false;
		// The wheel starts at index 0, and its values are prepared before the panes exist.
		Config.wheelIndex = 0;

		GameLogic.initWheel();

		Panes.createPaneAnimated((byte) 44, 0, 0, false);
		Panes.createPaneAnimated((byte) 45, 0, 0, false);
		Panes.createPane((byte) 36);

		GameLogic.showScore(Config.score);
		// The first value is played as a note at once.
		GameLogic.playNote(Config.wheelValues[0]);

		windowManager.setSoftKeys(19, (byte) 60, 23, (byte) 61, false);
	}

	public final void updateWheel()
	{
		// Counts calls for the shared arrow animation.
		animationTicks++;

		if (Events.has(75))
		{
			Board.refresh();
			if (GameLogic.countScore(Config.score))
			{
				Timers.start(Timers.create(!Config.fastScoreCount ? 20 << Config.countDelayShift : 5, 75, 0));
			}
			else
			{
				Config.stagePoints += Config.lastGain;
				Config.slideTextId = -32;
				changeScreen(!Config.altTextForm ? (short) 32 : (short) 45, (short) 18);
			}
		}

		if (!Events.has(14) && !Events.has(15))
		{
			// More than 5 calls after a turn, the arrows go idle and the value now shown is played
			// as a note.
			if (animationTicks > 5 && arrowAnimating)
			{
				int paneId = Panes.indexOf(45);
				GameLogic.animateArrows(paneId, 45);
				GameLogic.playNote(((Widget) Board.child(paneId, 2)).textId);
				animationTicks = 0;
				arrowAnimating = false;
				scrollDirection = 0;
			}
			else if (Events.has(60) && !Config.inputLocked)
			{
				//calculate new score
				Config.score += GameLogic.evaluateChoice();
				// Confirm adds the result of the choice, starts the count-up and locks input.
				Timers.start(Timers.create(!Config.fastScoreCount ? 20 : 5, 75, 0));
				Config.inputLocked = true;
			}
			else if (Events.has(61))
			{
				changeScreen((short) 31, (short) 5);
			}
		}
		else
		{
			// Turning stops once a choice is confirmed.
			if (Config.inputLocked)
			{
				return;
			}

			int paneId = Panes.indexOf(45);

			if (Events.has(14))
			{
				// A left turn is ignored while a right-turn animation runs, and the index wraps to
				// the last value.
				if (scrollDirection != 2)
				{
					animationTicks = 0;
					arrowAnimating = true;
					scrollDirection = 1;
					Config.wheelIndex = Config.wheelIndex > 0 ? --Config.wheelIndex : (byte) (Config.wheelValues.length - 1);
					GameLogic.animateArrows(paneId, 14);
				}
			}
			else if (scrollDirection != 1)
			{
				// Any remaining arrow event is a right turn, ignored while a left-turn animation
				// runs; the index wraps to 0.
				animationTicks = 0;
				arrowAnimating = true;
				scrollDirection = 2;
				Config.wheelIndex = Config.wheelIndex < Config.wheelValues.length - 1 ? ++Config.wheelIndex : (byte) 0;
				GameLogic.animateArrows(paneId, 15);
			}

			((Widget) Board.child(paneId, 2)).setText(Config.wheelValues[Config.wheelIndex]);
		}

		// Set again at the end, so the handler runs every frame even after an early return.
		forceUpdate = true;
	}

	/**
	 * Loads the resources of the pending screen, showing a loading pane if needed.
	 */
	public final void enterTransition()
	{
		// When the waiting screen needs resources loaded, the backdrop is disabled and loading
		// pane 51 is shown. The counters are reset in every case.
		if (ResourceCache.refreshUsage(pendingScreen))
		{
			Board.backdrop.enabled = false;
			Panes.createPaneAnimated((byte) 51, 0, 0, true);
		}
		ResourceCache.resetCounters();
	}

	/**
	 * Once loading is finished, sets up the pending screen behind an overlay,
	 * then ends the transition on the next call.
	 */
	public final void updateTransition()
	{
		// Loads one image per call. The rest runs only once loading is finished.
		if (!ResourceCache.loadNextImage())
		{
			// The first call after loading enters the waiting screen behind an overlay. The next
			// call ends the transition and reveals it.
			if (!Config.pendingScreenEntered)
			{
				// Pane 51 is closed before the new screen builds its panes.
				if (Panes.isActive((byte) 51))
				{
					Panes.closeLast(1);
				}
				// enterScreen is called while currentScreen holds the pending id. The old id is
				// put back afterwards so this transition screen stays current and keeps getting
				// updates.
				short current = currentScreen;
				currentScreen = pendingScreen;
				enterScreen();
				Config.pendingScreenEntered = true;
				// pushState sees pendingScreenEntered set, so it leaves the music alone. The new
				// screen's panes are paused and its events saved until endTransition pops this
				// level.
				pushState();
				currentScreen = current;
				return;
			}
			// The flag is cleared only after endTransition, so the popState calls inside it also
			// skip replaying the saved track.
			endTransition();
			Config.pendingScreenEntered = false;
		}
	}

	public final void enterTransitionAgain()
	{
		// The same loading setup as enterTransition, for the second transition screen id.
		if (ResourceCache.refreshUsage(pendingScreen))
		{
			Board.backdrop.enabled = false;
			Panes.createPaneAnimated((byte) 51, 0, 0, true);
		}
		ResourceCache.resetCounters();
	}

	public final void updateTransitionAgain()
	{
		updateTransition();
	}

	public final void enterSlides()
	{
		// Uses the same panes as the stage intro. Pane 47 or 46 holds the slide text.
		Config.inputLocked = false;
		Panes.createPane((byte) 5);
		Panes.createPaneOptions(!Config.altTextForm ? (byte) 47 : (byte) 46, false, false);
		windowManager.setSoftKeys(17, (byte) 60, -1, (byte) -1, true);
	}

	/**
	 * Scrolls the slide text and opens the screen that follows the current slide.
	 */
	public final void updateSlides()
	{
		// Keeps this handler running every frame for the arrow animation.
		forceUpdate = true;
		animationTicks++;

		if (Events.has(60))
		{
			// The current slide decides what confirm opens. Paired ids are the two text forms of
			// the same slide.
			switch (Config.slideTextId)
			{
				case 61:
					changeScreen((short) 20, (short) 26);
					break;
				case 62:
					changeScreen((short) 28, (short) 26);
					break;
				case 96:
				case 97:
					// Slides 96 and 97 lead to a second slide, 98 or 99, on the same screen.
					Config.slideTextId = !Config.altTextForm ? 98 : 99;
					changeScreen(!Config.altTextForm ? (short) 35 : (short) 44, (short) 18);
					break;
				case 98:
					changeScreen((short) 21, (short) 18);
					break;
				case 99:
					changeScreen((short) 43, (short) 18);
					break;
				case 104:
				case 105:
					changeScreen((short) 25, (short) 18);
					// Stage slides raise the stage index when leaving. The switch itself happens
					// later in run, so the order of these two lines does not matter.
					Config.stageIndex++;
					break;
				case 108:
				case 109:
					changeScreen((short) 24, (short) 18);
					Config.stageIndex++;
					break;
				case 112:
				case 113:
					changeScreen((short) 19, (short) 18);
					Config.stageIndex++;
					break;
				case 116:
				case 117:
					changeScreen((short) 20, (short) 18);
					Config.stageIndex++;
					break;
				case 120:
				case 121:
					changeScreen((short) 22, (short) 18);
					Config.stageIndex++;
					break;
				case 139:
				case 140:
					changeScreen((short) 33, (short) 26);
					break;
				// Every other id, including -1 and -32, leads to screen 38.
				default:
					changeScreen((short) 38, (short) 18);
					break;
			}
		}
		else if (Events.has(12))
		{
			// Up is ignored while a down animation runs, and down while an up animation runs.
			if (scrollDirection != 4)
			{
				animationTicks = 0;
				arrowAnimating = true;
				scrollDirection = 3;
				int menuId = Panes.indexOf(!Config.altTextForm ? 47 : 46);
				Widget text = (Widget) Board.child(menuId, 2);
				GameLogic.showListArrows(menuId, text.canScrollUp, text.canScrollDown, 12);
				GameLogic.showTextArrows(text, false);
			}
		}
		else if (Events.has(13) && scrollDirection != 3)
		{
			animationTicks = 0;
			arrowAnimating = true;
			scrollDirection = 4;
			int menuId = Panes.indexOf(!Config.altTextForm ? 47 : 46);
			Widget text = (Widget) Board.child(menuId, 2);
			GameLogic.showListArrows(menuId, text.canScrollUp, text.canScrollDown, 13);
			GameLogic.showTextArrows(text, false);
		}

		// More than 5 calls after a scroll, the list arrows go idle.
		if (animationTicks > 5 && arrowAnimating)
		{
			GameLogic.showListArrows(Panes.indexOf(!Config.altTextForm ? 47 : 46), false, false, 45);
			animationTicks = 0;
			arrowAnimating = false;
			scrollDirection = 0;
		}
	}

	public final void enterSlidesAgain()
	{
		enterSlides();
	}

	public final void updateSlidesAgain()
	{
		updateSlides();
	}

	/**
	 * Opens a dialog pane on top of the current screen.
	 */
	public final void enterDialog()
	{
		// The overlay level is pushed before pane 48 exists, so the dialog's own pane is not among
		// the paused slots.
		pushState();
		// Every dialog screen opens through this method on pane 48.
		Panes.createPaneOptions((byte) 48, false, false);
		Board.refresh();
	}

	/**
	 * Quits to the game menu on confirm, closes the dialog otherwise.
	 */
	public final void updateQuitDialog()
	{
		// Event 63 confirms and event 65 cancels. Scroll keys move the dialog text.
		if (Events.has(63))
		{
			// Outside screens 43 and 21, confirm pops the dialog level and any level below it,
			// then goes to screen 10.
			if (previousScreen != 43 && previousScreen != 21)
			{
				// soundOn is held false during the pops and restored afterwards.
				boolean soundWasOn = Board.soundOn;
				Board.soundOn = false;
				popState();
				if (overlayDepth > 0)
				{
					popState();
				}
				Board.soundOn = soundWasOn;
				changeScreen((short) 10, (short) 26);
			}
			else
			{
				// After screens 43 and 21, confirm turns sound on at volume level 2 and unpauses
				// the dialog pane.
				Board.soundOn = true;
				Sound.volumeIndex = 2;
				Sound.setVolume(Sound.volumeLevels[Sound.volumeIndex]);
				Panes.setPaused(Panes.indexOf(48), false);
			}
			Board.refresh();
			return;
		}
		// Cancel unpauses the dialog pane without popping.
		if (Events.has(65))
		{
			Panes.setPaused(Panes.indexOf(48), false);
			Board.refresh();
			return;
		}
		// Text scrolls only once the dialog has fully opened.
		if (Events.has(12) || Events.has(13))
		{
			scrollDialogText();
		}
	}

	public final void enterPauseDialog()
	{
		enterDialog();
		windowManager.redraw();
	}

	public final void updatePauseDialog()
	{
		// The pause dialog redraws on every call.
		windowManager.redraw();
		if (Events.has(63))
		{
			// On screen 24 the arrow events are removed so closing the dialog does not move the
			// selection.
			if (Panes.screen.currentScreen == 24)
			{
				Events.remove(14);
				Events.remove(15);
			}
			// Closing unpauses the dialog pane.
			Panes.setPaused(Panes.indexOf(48), false);
			Board.refresh();
			return;
		}
		if (Events.has(12) || Events.has(13))
		{
			scrollDialogText();
		}
	}

	public final void enterLinkDialog()
	{
		enterDialog();
		windowManager.redraw();
	}

	/**
	 * Opens the campaign or promotion link and exits when the request was accepted.
	 */
	public final void updateLinkDialog()
	{
		// Redraws on every call, as the pause dialog does.
		windowManager.redraw();
		if (Events.has(86))
		{
			// platformRequest returns true when the MIDlet has to exit before the request can be
			// served. Any exception leaves this false.
			boolean mustExit = false;
			try
			{
				// The campaign URL is tried first. The promo URL is used only when there is no
				// campaign URL.
				if (Config.hasCampaignUrl)
				{
					mustExit = CMIDlet.theMIDlet.platformRequest(campaignUrl);
				}
				else if (Config.hasPromoUrl)
				{
					mustExit = CMIDlet.theMIDlet.platformRequest(promoUrl);
				}
			}
			catch (Exception ex)
			{
			}
			// Exits only when the platform requires it.
			if (mustExit)
			{
				CMIDlet.theMIDlet.notifyDestroyed();
			}
			try
			{
				// A short pause after the request. An interrupt ends the handler early.
				Thread.sleep(100L);
			}
			catch (InterruptedException ex)
			{
				return;
			}
		}
		else
		{
			// Back (61) unpauses the dialog pane.
			if (Events.has(61))
			{
				Panes.setPaused(Panes.indexOf(48), false);
				Board.refresh();
				return;
			}
			if (Events.has(12) || Events.has(13))
			{
				scrollDialogText();
			}
		}
	}

	public final void enterInfoPanel()
	{
		// Music stops. Back returns to screen 2.
		Sound.stop(true);
		Panes.createPane((byte) 52);
		windowManager.setSoftKeys(-1, (byte) -1, 18, (byte) 61, false);
	}

	public final void updateInfoPanel()
	{
		if (Events.has(61))
		{
			changeScreen((short) 2, (short) 26);
		}
	}

	public final void enterExitDialog()
	{
		enterDialog();
	}

	/**
	 * Saves the settings and ends the main loop on confirm.
	 */
	public final void updateExitDialog()
	{
		// Confirm saves first, then sets midletState to 2, so the run loop ends after this pass.
		if (Events.has(63))
		{
			SaveData.save();
			CMIDlet.midletState = 2;
			return;
		}
		// Cancel unpauses the dialog pane.
		if (Events.has(65))
		{
			Panes.setPaused(Panes.indexOf(48), false);
			Board.refresh();
			return;
		}
		if (Events.has(12) || Events.has(13))
		{
			scrollDialogText();
		}
	}

	public final void enterRestartDialog()
	{
		enterDialog();
	}

	public final void updateRestartDialog()
	{
		// Confirm pops the dialog level and goes to screen 29; cancel pops it and goes to screen
		// 10.
		if (Events.has(63))
		{
			popState();
			changeScreen((short) 29, (short) 18);
			return;
		}
		if (Events.has(65))
		{
			popState();
			changeScreen((short) 10, (short) 26);
			return;
		}
		if (Events.has(12) || Events.has(13))
		{
			scrollDialogText();
		}
	}

	public final void enterClearTableDialog()
	{
		enterDialog();
	}

	public final void updateClearTableDialog()
	{
		if (Events.has(63))
		{
			// The selected table is cleared before the dialog level is popped. The screen shown
			// before the dialog is then opened directly.
			GameLogic.clearScoreTable(Config.scoreTableIndex);
			popState();
			changeScreen(Panes.screen.previousScreen, (short) 5);
			return;
		}
		if (Events.has(65))
		{
			Panes.setPaused(Panes.indexOf(48), false);
			Board.refresh();
			return;
		}
		if (Events.has(12) || Events.has(13))
		{
			scrollDialogText();
		}
	}

	/**
	 * Scrolls the dialog text once the dialog pane has finished opening.
	 */
	private void scrollDialogText()
	{
		// Scrolling only applies to an active pane 48 that is on its last frame. Example: with 8
		// frames it must be at position 7.
		int menuId = Panes.indexOf(48);
		if (!Panes.isActive((byte) 48))
		{
			return;
		}
		if (Panes.positions[menuId] != Panes.frameCounts[menuId] - 1)
		{
			return;
		}
		GameLogic.showTextArrows((Widget) Board.child(menuId, 0), false);
	}
}
