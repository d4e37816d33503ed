/**
 * Drives up to 10 animated UI slots. Each slot owns the Board layer with the same index, and
 * each bit-mask field holds one bit per slot (bit n is slot n), so 10 slots fit in a short. A type
 * of -10 in paneTypes marks a free slot.
 */
public final class Panes {
    /**
     * Controller passed to init. buildFrame reads its currentScreen and previousScreen to pick
     * texts and soft keys. update calls changeScreen, popState and returnToScreen on it when
     * certain pane types run past their last frame.
     */
    public static GameController screen;
    /**
     * Current frame of each slot. update adds or subtracts frameSteps, so it can briefly be -1 or
     * frameCounts, which update treats as the end of the animation. The type 19 handler in
     * buildFrame rewrites it to make that overlay loop.
     */
    static short[] positions;
    /**
     * Frame count per slot, read from ResourceCache at open. A count of 1 or less means open
     * starts no timer, so update never advances that slot.
     */
    static short[] frameCounts;
    /**
     * Id returned by Timers.create, or -10 while no timer is pending. update sets it to -10 as
     * soon as the slot's event is seen, and sets it again when it schedules the next frame.
     */
    private static byte[] timerIds;
    /**
     * Frame to jump to when the position leaves range; -10 means no loop, so update runs the
     * end-of-animation handling instead. Only createPaneAnimated stores anything other than -10.
     */
    static short[] loopFrames;
    /**
     * Type of the pane in each slot. It chooses the frame data in ResourceCache and the per-type
     * setup in buildFrame. indexOf searches it.
     */
    private static byte[] paneTypes;
    /**
     * Offset last applied by setOffset. buildFrame moves reused elements by it, and setOffset
     * moves by the difference from it.
     */
    private static short[] offsetX;
    private static short[] offsetY;
    /**
     * Frames advanced per timer event; open always sets 1.
     */
    private static byte[] frameSteps;
    /**
     * Bit set: update steps the slot backwards instead of forwards.
     */
    private static short reverseMask;
    /**
     * Paused slots. update skips them, and the checks that switch Board animation off ignore them.
     */
    static short heldMask;
    /**
     * Set by update when a slot runs past its range with no loop frame. Cleared by open, clear and
     * closeLast.
     */
    private static short doneMask;
    /**
     * Set by open and read by isActive. Cleared by clear and closeLast.
     */
    private static short activeMask;
    /**
     * Tracks which slots currently have a started or resumed timer. It is cleared on pause, on a
     * frame with no duration, on clear and on closeLast.
     */
    static short timerRunningMask;
    /**
     * Written by setHidden and read by isHidden. Changing it repaints the slot's elements.
     */
    private static short hiddenMask;
    /**
     * Slots whose animation keeps Board animating. When no selected slot is left that is not held,
     * setAnimating(false) is called.
     */
    private static short selectedMask;
    /**
     * Shared index lists filled by buildFrame, one each for text, sprite, rectangle and type-2
     * elements. Entry 0 holds the count, and entries 1..count hold Board element indices in frame
     * order. They describe only the frame built most recently, so textAt, imageAt and rectAt are
     * only meaningful during or right after that build.
     */
    private static byte[] textIndices;
    private static byte[] spriteIndices;
    private static byte[] rectIndices;
    private static byte[] type2Indices;
    /**
     * Number of opened slots. open takes the lowest free index and closeLast frees index
     * slotCount-1, so with only those calls the open slots are 0 to slotCount-1. The loops in
     * update, clear and buildFrame run over that range.
     */
    static int slotCount;
    /**
     * One bit per slot. While a bit is set, setOffset ignores that slot. buildFrame sets the bits
     * of all open slots before building and clears them afterwards, so a frame handler must call
     * unlockOffset before setOffset, as the overlay code for types 17, 26, 30 and 32 does.
     */
    private static int offsetLockMask = 0;

    /**
     * Must run before any other method, since every array is allocated here. Every slot starts
     * free, with no timer and all masks zero.
     */
    public static void init(GameController controller) {
        screen = controller;
        positions = new short[10];
        frameCounts = new short[10];
        timerIds = new byte[10];
        loopFrames = new short[10];
        paneTypes = new byte[10];
        offsetX = new short[10];
        offsetY = new short[10];
        frameSteps = new byte[10];
        textIndices = new byte[71];
        spriteIndices = new byte[71];
        rectIndices = new byte[71];
        type2Indices = new byte[71];
        textIndices[0] = 0;
        spriteIndices[0] = 0;
        rectIndices[0] = 0;
        type2Indices[0] = 0;
        reverseMask = 0;
        heldMask = 0;
        hiddenMask = 0;
        selectedMask = 0;
        doneMask = 0;
        activeMask = 0;
        timerRunningMask = 0;
        // -10 marks a free slot / no timer
        for (int i = 0; i < 10; i++) {
            paneTypes[i] = -10;
            timerIds[i] = -10;
        }
        slotCount = 0;
    }

    /**
     * Opens at frame 0 with the given direction and selected flag. Returns the slot, or -1 when
     * all 10 slots are taken.
     */
    public static int createPaneOptions(byte type, boolean reverse, boolean selected) {
        return open(type, 0, reverse, selected);
    }

    /**
     * Opens at the given frame, running forwards and selected, so a multi-frame pane turns Board
     * animation on.
     */
    public static int createPaneFrame(byte type, int frame) {
        return open(type, frame, false, true);
    }

    /**
     * Opens at frame 0, running forwards and selected.
     */
    public static int createPane(byte type) {
        return open(type, 0, false, true);
    }

    /**
     * The loop frame is stored after open has built the first frame; this is harmless because
     * buildFrame never reads loopFrames. For example, createPaneAnimated(19, 0, 6, false) plays 0
     * to the last frame once, then update sends it back to frame 6 each time it passes the end.
     */
    public static int createPaneAnimated(byte type, int frame, int loopFrame, boolean selected) {
        int slot = open(type, frame, false, selected);
        loopFrames[slot] = (short) loopFrame;
        return slot;
    }

    /**
     * Claims the lowest free slot and resets its per-slot state and mask bits. For multi-frame
     * types it schedules the first timer, then builds the starting frame into the Board layer with
     * the same index. Returns the slot, or -1 when every slot is in use.
     */
    public static int open(byte type, int frame, boolean reverse, boolean selected) {
        int slot;
        // Linear scan for the first slot whose type is the free marker.
        for (slot = 0; slot < 10 && paneTypes[slot] != -10; slot++) {
        }
        if (slot >= 10) {
            return -1;
        }
        frameSteps[slot] = 1;
        paneTypes[slot] = type;
        // frameCounts is the frame count for the type. Positions run from 0 to frameCounts-1, and update
        // treats anything outside that range as the end of the animation.
        frameCounts[slot] = (short) ResourceCache.getFrameCount(type);
        positions[slot] = (short) frame;
        loopFrames[slot] = -10;
        // Direction is fixed here and can be changed later with setReversed. update reads it at
        // every step.
        if (!reverse) {
            reverseMask &= ~(1 << slot);
        } else {
            reverseMask |= 1 << slot;
        }
        // A reused slot must not inherit held or done bits from an earlier pane. activeMask marks
        // it as open for isActive.
        heldMask &= ~(1 << slot);
        doneMask &= ~(1 << slot);
        activeMask |= 1 << slot;
        // Single-frame panes get neither a timer nor a selected bit change, so they never advance
        // or affect Board animation.
        if (frameCounts[slot] > 1) {
            if (selected) {
                selectedMask |= 1 << slot;
                Board.setAnimating(true);
            } else {
                selectedMask &= ~(1 << slot);
            }
            short duration;
            // A zero or negative duration leaves the frame static, with no timer and no running bit.
            if ((duration = frameDuration(slot, frame)) > 0) {
                // timer ids 50 + slot belong to the slots
                timerIds[slot] = (byte) Timers.create(duration, 50 + slot, false);
                Timers.start(timerIds[slot]);
                timerRunningMask |= 1 << slot;
            } else {
                timerIds[slot] = -10;
            }
        } else {
            timerIds[slot] = -10;
        }
        // Counted before buildFrame, so loops over slotCount inside the build, such as the offset
        // lock loop, already include this slot.
        slotCount++;
        // Building can open further panes: types 17, 26, 30 and 32 open an overlay and a menu pane
        // on certain frames. Those nested opens run their own buildFrame before this call returns.
        buildFrame(slot, positions[slot]);
        return slot;
    }

    /**
     * Only records the bit and repaints the slot's elements when the state actually changes. A
     * repeated call with the same value does nothing.
     */
    public static void setHidden(int slot, boolean flagged) {
        // -10 is what indexOf returns when the type is not open, so a lookup that failed is
        // ignored here.
        if (slot == -10) {
            return;
        }
        if (flagged == ((hiddenMask & 1 << slot) != 0)) {
            return;
        }
        if (flagged) {
            hiddenMask |= 1 << slot;
        } else {
            hiddenMask &= ~(1 << slot);
        }
        refresh(slot);
    }

    public static boolean isHidden(int slot) {
        return (hiddenMask & 1 << slot) != 0;
    }

    /**
     * Pausing pauses a running timer, clears the running bit, and turns Board animation off when
     * no other selected, unheld slot remains. Resuming resets and resumes the timer and turns
     * animation back on only if this slot is selected. Negative slots, including the -10 from a
     * failed indexOf, are ignored.
     */
    public static void setPaused(int slot, boolean held) {
        if (slot < 0) {
            return;
        }
        if (held) {
            heldMask |= 1 << slot;
            // The test uses the duration of frame 0, not of the current frame, together with the
            // presence of a timer id.
            if (frameCounts[slot] > 1 && frameDuration(slot, 0) > 0 && timerIds[slot] >= 0) {
                Timers.pause(timerIds[slot]);
                timerRunningMask &= ~(1 << slot);
            }
            // Example: selectedMask 0b101 and slot 0 being paused leaves 0b100. If slot 2 is also
            // held, the mask becomes 0 and animation is switched off.
            short mask = (short) (selectedMask & ~(1 << slot));
            for (int i = 0; i < slotCount; i++) {
                if (i != slot && (heldMask & 1 << i) != 0) {
                    mask &= ~(1 << i);
                }
            }
            if (mask == 0) {
                Board.setAnimating(false);
            }
            return;
        }
        heldMask &= ~(1 << slot);
        if (frameCounts[slot] > 1) {
            if (frameDuration(slot, 0) > 0 && timerIds[slot] >= 0) {
                // The timer is reset before resuming.
                Timers.reset(timerIds[slot]);
                Timers.resume(timerIds[slot]);
                timerRunningMask |= 1 << slot;
            }
            // An unselected pane can run without turning Board animation on.
            if ((selectedMask & 1 << slot) != 0) {
                Board.setAnimating(true);
            }
        }
    }

    /**
     * Negative slots are ignored. The new direction applies from the next timer event.
     */
    public static void setReversed(int slot, boolean reverse) {
        if (slot < 0) {
            return;
        }
        if (!reverse) {
            reverseMask &= ~(1 << slot);
            return;
        }
        reverseMask |= 1 << slot;
    }

    /**
     * index is zero-based among the text elements of the last built frame; the +1 skips the count
     * in entry 0. For example, textAt(slot, 2) reads textIndices[3], the third text element.
     */
    private static Widget textAt(int slot, int index) {
        return (Widget) Board.elements[slot][textIndices[index + 1]];
    }

    /**
     * Reads rectIndices[1], the first rectangle element of the last built frame, whatever index is
     * passed. Every caller passes 0.
     */
    private static RectElement rectAt(int slot, int index) {
        return (RectElement) Board.elements[slot][rectIndices[1]];
    }

    /**
     * Same scheme as textAt, over sprite elements. For example, imageAt(slot, 0) reads
     * spriteIndices[1].
     */
    private static SpriteItem imageAt(int slot, int index) {
        return (SpriteItem) Board.elements[slot][spriteIndices[index + 1]];
    }

    /**
     * Brings the slot's Board layer in line with the given frame of its type. Elements at a
     * position that already holds an element of the same type are updated in place. A different
     * type is replaced at the same index, and extra elements are appended. The layer count is then
     * cut to the frame's element count. Per-type setup then sets texts, colours, registrations and
     * linked panes. Board.rebuilding is true for the whole call.
     */
    private static void buildFrame(int slot, int frame) {
        Board.rebuilding = true;
        // The shared index lists restart for every build, so they only ever hold the current
        // frame's elements.
        textIndices[0] = 0;
        spriteIndices[0] = 0;
        rectIndices[0] = 0;
        type2Indices[0] = 0;
        // keep offsets unchanged while the frame is rebuilt
        for (int i = 0; i < slotCount; i++) {
            offsetLockMask |= 1 << i;
        }
        // The element count and each element's parameters come from the type's frame data. data[0]
        // carries the element kind that toElementType maps.
        int count = ResourceCache.getElementCount(paneTypes[slot], frame);
        int index;
        for (index = 0; index < count; index++) {
            int[] data = ResourceCache.decodeParams(paneTypes[slot], frame, index);
            Drawable element;
            // Positions below the layer's current count already hold an element from the previous
            // frame.
            if (index < Board.counts[slot]) {
                Drawable existing;
                if ((existing = Board.elements[slot][index]).elementType == ResourceCache.toElementType(data[0])) {
                    existing.repaint((byte) 70);
                    // Reusing the object keeps its layer and index, so no setSlot call is needed
                    // here.
                    ResourceCache.updateObject(existing, data);
                    element = existing;
                    // After updateObject, the reused element is moved by the slot's stored offset,
                    // so an offset set earlier with setOffset carries over to the new frame.
                    if (getOffsetX(slot) != 0 || getOffsetY(slot) != 0) {
                        element.move(getOffsetX(slot), getOffsetY(slot));
                    }
                    element.setVisible(existing.visible);
                    element.repaint((byte) 100);
                } else {
                    // The kind differs, so a new object takes the same layer position. keepDepth
                    // is false, so the new element keeps its own depth.
                    element = ResourceCache.createObject(data);
                    replace(existing, element, false);
                }
            } else {
                // Appended only when createObject gave an element and the layer array has room.
                element = ResourceCache.createObject(data);
                if (element != null && Board.counts[slot] < Board.elements[slot].length) {
                    Board.elements[slot][Board.counts[slot]] = element;
                    element.setSlot(Board.counts[slot], slot);
                    Board.counts[slot]++;
                }
            }
            // Records the element's Board index in the list for its kind. Kinds other than 2 to 5
            // are not listed.
            switch (element.elementType) {
                case 2:
                    type2Indices[++type2Indices[0]] = element.index;
                    break;
                case 3:
                    spriteIndices[++spriteIndices[0]] = element.index;
                    break;
                case 4:
                    rectIndices[++rectIndices[0]] = element.index;
                    break;
                case 5:
                    textIndices[++textIndices[0]] = element.index;
                    break;
                default:
                    break;
            }
        }
        // index equals count here, so elements left over from a longer previous frame are dropped
        // from the count.
        Board.setCount(index, slot);
        Board.resetLayer(slot, Board.layerBases[slot]);
        // Per-type setup. textAt, imageAt and rectAt positions refer to the element order of the
        // frame just built, so they depend on the frame data of each type.
        switch (paneTypes[slot]) {
            case 0:
                // Type 0 is paused right after each build and stays on that frame until
                // setPaused(slot, false).
                setPaused(slot, true);
                break;
            case 1: {
                rectAt(slot, 0).setColor(0);
                Board.register(imageAt(slot, 2));
                Board.register(imageAt(slot, 3));
                break;
            }
            case 2: {
                rectAt(slot, 0).setColor(0);
                // One sprite per volume level, sprite i for level i. All are hidden and
                // registered.
                for (int i = 0; i < Sound.volumeLevels.length; i++) {
                    SpriteItem image;
                    (image = imageAt(slot, i)).setVisible(false);
                    Board.register(image);
                }
                break;
            }
            case 4: {
                textAt(slot, 0).setText(36);
                textAt(slot, 1).setText(42);
                break;
            }
            case 5: {
                if (screen.currentScreen != 32 && screen.currentScreen != 45) {
                    textAt(slot, 0).setText(65);
                }
                break;
            }
            case 6: {
                SpriteItem first;
                Board.register(first = imageAt(slot, 0));
                SpriteItem second;
                Board.register(second = imageAt(slot, 1));
                // With fewer than two links both sprites are hidden.
                if (Config.linkCount < 2) {
                    first.setVisible(false);
                    second.setVisible(false);
                }
                // Finds the first non-null save slot. If none exists, the index ends at
                // links.length.
                Config.linkIndex = 0;
                while (Config.linkIndex < GameController.links.length
                        && GameController.links[Config.linkIndex] == null) {
                    Config.linkIndex++;
                }
                SpriteItem icon;
                (icon = imageAt(slot, 2)).setImage(13, (short) Config.linkIndex);
                Board.register(icon);
                Widget label;
                (label = textAt(slot, 0)).setText(184 + Config.linkIndex);
                Board.register(label);
                GameLogic.showTextArrows(label, false);
                break;
            }
            case 7: {
                rectAt(slot, 0).color = 0;
                Widget label;
                Board.register(label = textAt(slot, 0));
                label.setText(192);
                GameLogic.showTextArrows(label, false);
                break;
            }
            case 8: {
                // item is shared across the table loop and the cursor lookup. After the loop it
                // equals the table length, so imageAt(slot, item) is the sprite after the last
                // menu icon.
                int item = 0;
                setPaused(slot, true);
                // Console trace of the menu index and frame.
                System.out.println("emMainenu+++++++++++");
                System.out.println(new StringBuffer().append("selectedItemInMM =").append(Config.mainMenuIndex)
                        .append("\t frame=").append(frame).toString());
                System.out.println("+++++++++++++++++++++");
                // Frame 0 uses menuType1, frame 1 uses menuType2 or menuType3 depending on the URL
                // flags, and any other frame uses menuType4. Each entry sets text i and registers
                // text i with sprite i.
                if (frame == 0) {
                    System.out.println("MM_TYPE_1");
                    for (; item < Tables.menuType1.length; item++) {
                        Widget label;
                        (label = textAt(slot, item)).setText(Tables.menuType1[item]);
                        Board.register(label);
                        Board.register(imageAt(slot, item));
                    }
                } else if (frame == 1) {
                    if (!Config.hasCampaignUrl && !Config.hasPromoUrl) {
                        System.out.println("MM_TYPE_2");
                        for (; item < Tables.menuType2.length; item++) {
                            Widget label;
                            (label = textAt(slot, item)).setText(Tables.menuType2[item]);
                            Board.register(label);
                            Board.register(imageAt(slot, item));
                        }
                    } else {
                        System.out.println("MM_TYPE_3");
                        for (; item < Tables.menuType3.length; item++) {
                            Widget label;
                            (label = textAt(slot, item)).setText(Tables.menuType3[item]);
                            Board.register(label);
                            Board.register(imageAt(slot, item));
                        }
                    }
                } else {
                    System.out.println("MM_TYPE_4");
                    for (; item < Tables.menuType4.length; item++) {
                        Widget label;
                        (label = textAt(slot, item)).setText(Tables.menuType4[item]);
                        Board.register(label);
                        Board.register(imageAt(slot, item));
                    }
                }
                SpriteItem cursor;
                Board.register(cursor = imageAt(slot, item));
                ((Widget) Board.child(slot, Config.mainMenuIndex << 1)).setFont((byte) 6);
                SpriteItem selectedIcon = (SpriteItem) Board.child(slot, (Config.mainMenuIndex << 1) + 1);
                cursor.moveTo(selectedIcon.bounds.left, selectedIcon.bounds.top);
                Board.register(selectedIcon);
                break;
            }
            case 9: {
                // Only on frame 2 is the background rectangle swapped for a sprite chosen by
                // Sound.volumeIndex, keeping its depth. The pane is paused on every frame.
                if (frame == 2) {
                    RectElement background = rectAt(slot, 0);
                    replace(background, new SpriteItem((short) background.bounds.left, (short) background.bounds.top,
                            Tables.backgrounds[Sound.volumeIndex], (byte) 0), true);
                }
                setPaused(slot, true);
                break;
            }
            case 10: {
                RectElement background = rectAt(slot, 0);
                // The rectangle is replaced by a MultiTapTextField with the same bounds and depth,
                // then activated.
                MultiTapTextField panel = new MultiTapTextField(new Rect((short) background.bounds.left, (short) background.bounds.top,
                        (short) background.bounds.right, (short) background.bounds.bottom), (byte) 0, 7, 13, true, 3);
                replace(background, panel, true);
                panel.setActive(true);
                textAt(slot, 0).setText(33);
                textAt(slot, 1).setText(35);
                textAt(slot, 2).setText(Tables.panelTexts[0]);
                Board.register(imageAt(slot, 3));
                SpriteItem hiddenFirst;
                (hiddenFirst = imageAt(slot, 4)).setVisible(false);
                Board.register(hiddenFirst);
                SpriteItem hiddenSecond;
                (hiddenSecond = imageAt(slot, 7)).setVisible(false);
                Board.register(hiddenSecond);
                Board.register(imageAt(slot, 8));
                Board.register(imageAt(slot, 1));
                GameLogic.showArrows(false, true, false, true);
                break;
            }
            case 11: {
                RectElement background = rectAt(slot, 0);
                MultiTapTextField panel = new MultiTapTextField(new Rect((short) background.bounds.left, (short) background.bounds.top,
                        (short) background.bounds.right, (short) background.bounds.bottom), (byte) 0, 7, 13, true, 3);
                replace(background, panel, true);
                panel.setActive(true);
                Widget title;
                (title = textAt(slot, 0)).setText(TextUtil.selectVariant(ResourceCache.getBytes(34), (byte) 42, (byte) 47,
                        (byte) 42, !Config.altTextForm));
                title.alignment = 0;
                break;
            }
            case 12: {
                // Only frames 4 and 6 set text, ids 92 and 94. Type 13 below uses 93 and 95 on the
                // same frames.
                if (frame == 4) {
                    Widget label;
                    (label = textAt(slot, 0)).setText(92);
                    Board.register(label);
                    GameLogic.showTextArrows(label, false);
                    break;
                }
                if (frame == 6) {
                    Widget label;
                    (label = textAt(slot, 0)).setText(94);
                    Board.register(label);
                    GameLogic.showTextArrows(label, false);
                }
                break;
            }
            case 13: {
                if (frame == 4) {
                    Widget label;
                    (label = textAt(slot, 0)).setText(93);
                    Board.register(label);
                    GameLogic.showTextArrows(label, false);
                    break;
                }
                if (frame == 6) {
                    Widget label;
                    (label = textAt(slot, 0)).setText(95);
                    Board.register(label);
                    GameLogic.showTextArrows(label, false);
                }
                break;
            }
            case 15: {
                Widget title = textAt(slot, 0);
                Widget message = textAt(slot, 1);
                // helpSelected chooses between two title and message pairs. Only the help message
                // takes altTextForm.
                if (!Config.helpSelected) {
                    title.setText(15);
                    message.setText(1);
                } else {
                    title.setText(6);
                    message.setText(0, Config.altTextForm);
                }
                Board.register(message);
                GameLogic.showTextArrows(message, false);
                break;
            }
            case 16: {
                SpriteItem first;
                Board.register(first = imageAt(slot, 3));
                SpriteItem second;
                Board.register(second = imageAt(slot, 2));
                SpriteItem third;
                Board.register(third = imageAt(slot, 4));
                SpriteItem fourth;
                Board.register(fourth = imageAt(slot, 5));
                // When either event 12 or 13 is present, the four sprites get fixed frame values.
                if (Events.has(13) || Events.has(12)) {
                    first.setFrame(65574);
                    second.setFrame(131110);
                    third.setFrame(196646);
                    fourth.setFrame(262182);
                }
                setPaused(slot, true);
                break;
            }
            case 17: {
                // Type 17 is a sequence. Frame 18 opens overlay type 19 and then menu type 18.
                // Frames 19 to 21 fill labels 1 to 3 of the menu. Frame 22 places the overlay
                // beside the selected option. The overlay is opened first so that type 18's own
                // setup can find it with indexOf(19), then hide and pause it.
                if (frame <= 22) {
                    switch (frame) {
                        case 18: {
                            createPaneAnimated((byte) 19, 0, 6, false);
                            open((byte) 18, 0, false, true);
                            break;
                        }
                        case 19: {
                            ((Widget) Board.child(indexOf(18), 1)).setText(Tables.optionTexts[1]);
                            break;
                        }
                        case 20: {
                            ((Widget) Board.child(indexOf(18), 2)).setText(Tables.optionTexts[2]);
                            break;
                        }
                        case 21: {
                            ((Widget) Board.child(indexOf(18), 3)).setText(Tables.optionTexts[3]);
                            break;
                        }
                        case 22: {
                            int overlay = indexOf(19);
                            Widget option = (Widget) Board.child(indexOf(18), Config.gameMenuIndex);
                            // Option 0 puts the overlay on frame 0 and option 3 on frame 3; any
                            // other option uses frame 6.
                            switch (Config.gameMenuIndex) {
                                case 0:
                                    setFrame(overlay, 0);
                                    break;
                                case 3:
                                    setFrame(overlay, 3);
                                    break;
                                default:
                                    setFrame(overlay, 6);
                                    break;
                            }
                            option.setFont((byte) 3);
                            // The overlay's offset is locked because this build runs inside
                            // buildFrame, so it must be unlocked or setOffset would be ignored.
                            // For example, an option whose top is 80 puts the overlay at y 75.
                            unlockOffset(overlay);
                            setOffset(overlay, (short) 0, (short) (option.bounds.top - 5));
                            // Revealed and resumed only after being positioned, undoing the hide
                            // and pause done by type 18's setup.
                            setHidden(overlay, false);
                            setPaused(overlay, false);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case 18: {
                Widget title;
                (title = textAt(slot, 0)).setText(Tables.optionTexts[0]);
                Board.register(title);
                Board.register(textAt(slot, 1));
                Board.register(textAt(slot, 2));
                Board.register(textAt(slot, 3));
                int overlay;
                // Keeps the overlay out of view and still until the parent sequence reaches its
                // last frame.
                setHidden(overlay = indexOf(19), true);
                setPaused(overlay, true);
                break;
            }
            case 19: {
                switch (frame) {
                    case 2:
                        // These run after the frame is built. Setting -1 after frame 2 makes the
                        // next forward step land on 0, so frames 0 to 2 repeat. Setting 2 after
                        // frame 5 makes frames 3 to 5 repeat.
                        positions[slot] = (short) -1;
                        break;
                    case 5:
                        positions[slot] = (short) 2;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 20: {
                if (frame == 0) {
                    Widget title = textAt(slot, 0);
                    Widget hint = textAt(slot, 1);
                    Board.register(textAt(slot, 2));
                    hint.setText(TextUtil.selectVariant(ResourceCache.getBytes(Config.questionTextIds[Config.answerIndex]),
                            (byte) 42, (byte) 47, (byte) 42, !Config.altTextForm));
                    // The panel is shown only when the title has text and is active. The scroll
                    // bar and arrows then follow the title, or the hint when the title is
                    // inactive.
                    GameLogic.setPanelVisibility(title.text != null ? title.active : false);
                    if (!title.active) {
                        GameLogic.adjustScrollBar(hint);
                        GameLogic.showArrows(true, true, true, hint.canScrollDown);
                    } else {
                        GameLogic.adjustScrollBar(title);
                        GameLogic.showArrows(true, title.canScrollUp, true, true);
                    }
                    setPaused(slot, true);
                }
                break;
            }
            case 21: {
                textAt(slot, 0).setText(41);
                Widget message = textAt(slot, 1);
                // The verdict comes from the current player's answer tallies, with ties broken at
                // random by argMaxRandomTie. It is set before resultMessageId is read for the
                // message.
                GameLogic.setPlayerVerdict(GameLogic.argMaxRandomTie(Config.answerTallies[Config.currentPlayer]));
                message.setText(TextUtil.selectVariant(ResourceCache.getBytes(Config.resultMessageId), (byte) 42, (byte) 47,
                        (byte) 42, !Config.altTextForm));
                Board.register(message);
                GameLogic.showTextArrows(message, false);
                break;
            }
            case 24:
                buildFinalResult(slot, frame);
                break;
            case 25:
                buildFinalResult(slot, frame);
                break;
            case 26: {
                // Same sequence as type 17, but with menu type 27 and a single label. The label
                // text and the selected choice depend on whether the current screen is 27.
                if (frame <= 14) {
                    int textId;
                    byte choiceIndex;
                    if (screen.currentScreen == 27) {
                        textId = Tables.firstMenuTexts[1];
                        choiceIndex = Config.practiceMenuIndex;
                    } else {
                        textId = Tables.secondMenuTexts[1];
                        choiceIndex = Config.dartsMenuIndex;
                    }
                    switch (frame) {
                        case 12: {
                            createPaneAnimated((byte) 19, 0, 6, false);
                            // The overlay is opened before type 27 so that type 27's setup can
                            // hide and pause it.
                            open((byte) 27, 0, false, true);
                            break;
                        }
                        case 13: {
                            ((Widget) Board.child(indexOf(27), 1)).setText(TextUtil.selectVariant(
                                    ResourceCache.getBytes(textId), (byte) 42, (byte) 47, (byte) 42, !Config.altTextForm));
                            break;
                        }
                        case 14: {
                            int overlay = indexOf(19);
                            Widget choice;
                            (choice = (Widget) Board.child(indexOf(27), choiceIndex)).setFont((byte) 3);
                            setFrame(overlay, 6);
                            unlockOffset(overlay);
                            setOffset(overlay, (short) 0, (short) (choice.bounds.top - 5));
                            setHidden(overlay, false);
                            setPaused(overlay, false);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case 27: {
                Widget title = textAt(slot, 0);
                int textId;
                if (screen.currentScreen == 27) {
                    textId = Tables.firstMenuTexts[0];
                } else {
                    textId = Tables.secondMenuTexts[0];
                }
                title.setText(textId);
                Board.register(title);
                Board.register(textAt(slot, 1));
                int overlay;
                setHidden(overlay = indexOf(19), true);
                setPaused(overlay, true);
                break;
            }
            case 28: {
                Widget message = textAt(slot, 0);
                // updateMajorityChoice is called before resultMessageId is read.
                GameLogic.updateMajorityChoice();
                message.setText(Config.resultMessageId);
                break;
            }
            case 29: {
                if (frame == 0) {
                    textAt(slot, 0).setText(Config.resultCodes[2]);
                }
                break;
            }
            case 30: {
                // Same overlay sequence with menu type 31 and three level labels. The selected
                // level comes from Config.scoreTableIndex.
                if (frame <= 20) {
                    switch (frame) {
                        case 16: {
                            createPaneAnimated((byte) 19, 0, 6, false);
                            open((byte) 31, 0, false, true);
                            break;
                        }
                        case 17: {
                            ((Widget) Board.child(indexOf(31), 1)).setText(Tables.levelTexts[1]);
                            break;
                        }
                        case 18: {
                            ((Widget) Board.child(indexOf(31), 2)).setText(Tables.levelTexts[2]);
                            break;
                        }
                        case 19: {
                            ((Widget) Board.child(indexOf(31), 3)).setText(Tables.levelTexts[3]);
                            break;
                        }
                        case 20: {
                            int overlay = indexOf(19);
                            Widget level;
                            (level = (Widget) Board.child(indexOf(31), Config.scoreTableIndex)).setFont((byte) 3);
                            setFrame(overlay, 6);
                            unlockOffset(overlay);
                            setOffset(overlay, (short) 0, (short) (level.bounds.top - 5));
                            setHidden(overlay, false);
                            setPaused(overlay, false);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case 31: {
                Widget title;
                (title = textAt(slot, 0)).setText(Tables.levelTexts[0]);
                Board.register(title);
                Board.register(textAt(slot, 1));
                Board.register(textAt(slot, 2));
                Board.register(textAt(slot, 3));
                int overlay;
                setHidden(overlay = indexOf(19), true);
                setPaused(overlay, true);
                break;
            }
            case 32: {
                // Same sequence with menu type 33, which has only two labels, so the overlay is
                // placed on frame 17.
                if (frame <= 17) {
                    switch (frame) {
                        case 14: {
                            createPaneAnimated((byte) 19, 0, 6, false);
                            open((byte) 33, 0, false, true);
                            break;
                        }
                        case 15: {
                            ((Widget) Board.child(indexOf(33), 1)).setText(TextUtil.selectVariant(
                                    ResourceCache.getBytes(Tables.levelTexts[1]), (byte) 42, (byte) 47, (byte) 42,
                                    !Config.altTextForm));
                            break;
                        }
                        case 16: {
                            ((Widget) Board.child(indexOf(33), 2)).setText(Tables.levelTexts[2]);
                            break;
                        }
                        case 17: {
                            int overlay = indexOf(19);
                            Widget level;
                            (level = (Widget) Board.child(indexOf(33), Config.scoreTableIndex)).setFont((byte) 3);
                            setFrame(overlay, 6);
                            unlockOffset(overlay);
                            setOffset(overlay, (short) 0, (short) (level.bounds.top - 5));
                            setHidden(overlay, false);
                            setPaused(overlay, false);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case 33: {
                Widget title;
                (title = textAt(slot, 0)).setText(TextUtil.selectVariant(ResourceCache.getBytes(Tables.levelTexts[0]),
                        (byte) 42, (byte) 47, (byte) 42, !Config.altTextForm));
                Board.register(title);
                Board.register(textAt(slot, 1));
                Board.register(textAt(slot, 2));
                int overlay;
                setHidden(overlay = indexOf(19), true);
                setPaused(overlay, true);
                break;
            }
            case 34:
                buildList(slot, frame);
                break;
            case 35:
                buildList(slot, frame);
                break;
            case 36: {
                Widget label;
                int width = (label = textAt(slot, 0)).bounds.getWidth();
                int height = label.bounds.getHeight();
                // Example: a 100 by 40 label gives setClip(50, 20, 50, 20).
                label.setClip(width >> 1, height >> 1, width >> 1, height >> 1);
                break;
            }
            case 37: {
                // Frame 0 clears resultAnimDone, pauses and hides the label, so the pane waits
                // until something such as buildDartFlight resumes it. Frame 1 shows the label, and
                // the last frame sets resultAnimDone. Odd frames use font 9 and even frames font
                // 5, so the label alternates font on every step.
                if (frame == 0) {
                    Config.resultAnimDone = false;
                    setPaused(slot, true);
                    Widget label;
                    (label = textAt(slot, 0)).setVisible(false);
                    Board.register(label);
                } else if (frame == 1) {
                    textAt(slot, 0).setVisible(true);
                } else if (frame == frameCounts[slot] - 1) {
                    Config.resultAnimDone = true;
                }
                if (frame % 2 != 0) {
                    textAt(slot, 0).setFont((byte) 9);
                    break;
                }
                textAt(slot, 0).setFont((byte) 5);
                break;
            }
            case 38:
                buildDartBoard(slot, frame);
                break;
            case 39:
                buildDartFlight(slot, frame);
                break;
            case 40:
                buildDartFlight(slot, frame);
                break;
            case 41: {
                Board.register(imageAt(slot, 0));
                Board.register(imageAt(slot, 1));
                Board.register(imageAt(slot, 2));
                Board.register(imageAt(slot, 3));
                Board.register(imageAt(slot, 4));
                Board.register(imageAt(slot, 5));
                Board.register(imageAt(slot, 6));
                Board.register(imageAt(slot, 7));
                Board.register(imageAt(slot, 8));
                RectElement bar;
                (bar = rectAt(slot, 0)).color = 15316239;
                // The full width is saved before the bar is shrunk to memoryRound tenths of it.
                // For example, width 120 in round 3 becomes 36.
                Config.barFullWidth = bar.bounds.getWidth();
                bar.setSize(Config.memoryRound * Config.barFullWidth / 10, bar.bounds.getHeight());
                // Keypad labels are set only in round 0.
                if (Config.memoryRound == 0) {
                    GameLogic.setKeypadLabels(slot);
                }
                break;
            }
            case 42: {
                Board.register(imageAt(slot, 0));
                // Seconds left are shown as decimal text. The rectangle's bounds are copied into
                // Config.wordArea before the rectangle is removed from the layer.
                textAt(slot, 0).setText(new StringBuffer().append("").append(Config.puzzleSecondsLeft).toString().getBytes());
                RectElement area = rectAt(slot, 0);
                Config.wordArea = new Rect(area.bounds.left, area.bounds.top, area.bounds.right, area.bounds.bottom);
                remove(area);
                break;
            }
            case 43: {
                if (frame == 0) {
                    // storyTemplateId first holds the random pick 0 or 1, then is overwritten. A
                    // pick of 1 gives label 80 and template 818; a pick of 0 gives label 68 and
                    // template 745.
                    Config.stepLabelTextId = (Config.storyTemplateId = Rand.randomInRange(0, 1)) > 0 ? 80 : 68;
                    Config.storyTemplateId = Config.storyTemplateId > 0 ? 818 : 745;
                    GameLogic.nextWordOptions();
                    Board.register(imageAt(slot, 5));
                    Board.register(imageAt(slot, 6));
                    Widget symbol;
                    Board.register(symbol = textAt(slot, 0));
                    symbol.setText(Config.stepLabelTextId, Config.altTextForm);
                    Widget countLabel;
                    (countLabel = textAt(slot, 1)).setText(Config.optionBaseTextId + (Config.iconOption << 1), Config.altTextForm);
                    Board.register(countLabel);
                    RectElement bar;
                    (bar = rectAt(slot, 0)).color = 15316239;
                    Config.barFullWidth = bar.bounds.getWidth();
                    // The bar starts with zero width: its right edge is set equal to its left
                    // edge.
                    bar.bounds.right = bar.bounds.left;
                    setPaused(slot, true);
                    break;
                }
                // On the last frame the soft keys are set and the filled story template replaces
                // the label text.
                if (frame == frameCounts[slot] - 1) {
                    GameController.windowManager.setSoftKeys(17, (byte) 86, 23, (byte) 61, true);
                    Widget message = textAt(slot, 0);
                    byte[] text = GameLogic.fillStoryTemplate(ResourceCache.getBytes(Config.storyTemplateId));
                    boolean altText = Config.altTextForm;
                    message.setText(TextUtil.selectVariant(text, (byte) 42, (byte) 47, (byte) 42, !altText));
                    GameLogic.showTextArrows(message, false);
                }
                break;
            }
            case 44: {
                rectAt(slot, 0).color = 2958418;
                break;
            }
            case 45: {
                Board.register(imageAt(slot, 0));
                Board.register(imageAt(slot, 1));
                Widget info;
                (info = textAt(slot, 0)).setText(Config.wheelValues[0]);
                Board.register(info);
                break;
            }
            case 46:
                buildMessage(slot, frame);
                break;
            case 47:
                buildMessage(slot, frame);
                break;
            case 48: {
                // On its last frame the pane is reversed and paused. When resumed it plays back
                // down to frame 0 and then -1, where update's type 48 handling closes panes and
                // returns to the previous screen.
                if (frame == frameCounts[slot] - 1) {
                    Widget message;
                    Board.register(message = textAt(slot, 0));
                    setReversed(slot, true);
                    setPaused(slot, true);
                    switch (screen.currentScreen) {
                        case 23:
                            message.setText(TextUtil.selectVariant(ResourceCache.getBytes(143), (byte) 42, (byte) 47, (byte) 42,
                                    !Config.altTextForm));
                            GameController.windowManager.setSoftKeys(21, (byte) 63, -1, (byte) -1, true);
                            GameLogic.showTextArrows(message, false);
                            break;
                        case 31:
                            // Text 182 is used after screens 43 and 21, and text 144 otherwise.
                            message.setText(screen.previousScreen != 43 && screen.previousScreen != 21 ? 144 : 182);
                            GameController.windowManager.setSoftKeys(24, (byte) 63, 25, (byte) 65, true);
                            GameLogic.showTextArrows(message, false);
                            break;
                        case 36:
                            message.setText(2);
                            GameController.windowManager.setSoftKeys(24, (byte) 63, 25, (byte) 65, true);
                            GameLogic.showTextArrows(message, false);
                            break;
                        case 37:
                            // Text 154 or 153, chosen by which player has fewer points left, is
                            // inserted into text 63 at marker byte 64.
                            message.setText(TextUtil.insert(ResourceCache.getBytes(63),
                                    ResourceCache.getBytes(Config.playerOnePointsLeft < Config.playerTwoPointsLeft ? 153 : 154),
                                    (byte) 64, false));
                            GameController.windowManager.setSoftKeys(22, (byte) 63, 23, (byte) 65, true);
                            GameLogic.showTextArrows(message, false);
                            GameController.skipBackdropRestore = true;
                            break;
                        case 41:
                            message.setText(194);
                            GameController.windowManager.setSoftKeys(24, (byte) 63, 25, (byte) 65, true);
                            GameLogic.showTextArrows(message, false);
                            break;
                        case 46:
                            // The campaign flag is checked before the promo flag. With neither
                            // set, the message text is left as the frame built it.
                            if (Config.hasCampaignUrl) {
                                message.setText(7);
                                GameController.windowManager.setSoftKeys(17, (byte) 86, 18, (byte) 61, true);
                            } else if (Config.hasPromoUrl) {
                                message.setText(7);
                                GameController.windowManager.setSoftKeys(14, (byte) 86, 18, (byte) 61, true);
                            }
                            GameLogic.showTextArrows(message, false);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 49:
                buildHistoryTable(slot, frame);
                break;
            case 50:
                buildScoreTable(slot, frame);
                break;
            case 51: {
                rectAt(slot, 0).setColor(5518444);
                textAt(slot, 0).setText(183);
                break;
            }
            default:
                break;
        }
        // Lifts the offset locks set at the start of the build for every open slot.
        for (int i = 0; i < slotCount; i++) {
            unlockOffset(i);
        }
        Board.rebuilding = false;
    }

    /**
     * Removes the element from its layer list, or from the global list when layer is negative.
     * Later entries shift down one place and get their index decremented. Every element deeper
     * than it gets its depth decremented. For example, removing index 1 of 4 moves entries 2 and 3
     * to 1 and 2 and nulls entry 3. Only layer elements are unregistered from Board.
     */
    private static void remove(Drawable element) {
        byte depth = element.depth;
        byte layer = element.layer;
        byte index = element.index;
        Drawable[] list;
        int count;
        if (layer < 0) {
            list = Board.globalElements;
            count = Board.globalCount;
        } else {
            list = Board.elements[layer];
            count = Board.counts[layer];
        }
        for (int i = 0; i < count; i++) {
            if (list[i].depth > depth) {
                list[i].depth--;
            }
            if (i > index) {
                list[i - 1] = list[i];
                list[i - 1].index--;
            }
        }
        list[count - 1] = null;
        if (layer < 0) {
            Board.globalCount--;
            return;
        }
        Board.unregister(element);
        Board.counts[layer]--;
    }

    /**
     * Returns the lowest slot holding the type, or -10 when none does. setHidden ignores -10;
     * setPaused, setReversed and setFrame ignore any negative slot.
     */
    static int indexOf(int type) {
        for (int slot = 0; slot < 10; slot++) {
            if (paneTypes[slot] == type) {
                return slot;
            }
        }
        return -10;
    }

    /**
     * A negative slot gives 0, so no offset is applied.
     */
    private static int getOffsetX(int slot) {
        if (slot < 0) {
            return 0;
        }
        return offsetX[slot];
    }

    private static int getOffsetY(int slot) {
        if (slot < 0) {
            return 0;
        }
        return offsetY[slot];
    }

    // duration is stored as two little-endian bytes per frame
    private static short frameDuration(int slot, int frame) {
        byte type = paneTypes[slot];
        // Byte 0 is the low byte and byte 1 the high byte, each masked with 0xff to stop sign
        // extension. For example, bytes 44 and 1 give 300. The result is a short, so values of
        // 32768 or more come out negative and callers treat them as having no timer.
        return (short) ((short) ((ResourceCache.paneFrames[type][frame][1] & 0xff) << 8)
                | (short) (ResourceCache.paneFrames[type][frame][0] & 0xff));
    }

    /**
     * Each call handles every slot whose timer event has fired. It steps the position, handles
     * running past either end by looping or by type-specific ending, schedules a timer for the new
     * frame, and rebuilds it.
     */
    public static void update() {
        // A slot advances only when its timer event has fired and the slot is not held. timerIds is
        // set to -10 at once so the same event is not handled twice.
        for (int slot = 0; slot < slotCount; slot++) {
            if (slot >= 0 && (heldMask & 1 << slot) == 0 && timerIds[slot] != -10 && Events.has(50 + slot)) {
                timerIds[slot] = -10;
                if ((reverseMask & 1 << slot) == 0) {
                    // frameSteps is the step size, which open sets to 1. Reverse slots step
                    // backwards.
                    positions[slot] = (short) (positions[slot] + frameSteps[slot]);
                } else {
                    positions[slot] = (short) (positions[slot] - frameSteps[slot]);
                }
                int result;
                // Positions of -1 or frameCounts mean the animation has run past an end in either
                // direction.
                if (positions[slot] >= frameCounts[slot] || positions[slot] < 0) {
                    if (loopFrames[slot] == -10) {
                        byte type = paneTypes[slot];
                        // The ending is applied to the first slot with this type, which is this
                        // slot unless a lower slot holds the same type.
                        int typeSlot = indexOf(type);
                        switch (type) {
                            case 3:
                                screen.changeScreen((short) 6, (short) 18);
                                break;
                            case 12:
                                screen.changeScreen((short) 10, (short) 26);
                                break;
                            case 13:
                                screen.changeScreen((short) 10, (short) 26);
                                break;
                            case 29:
                                GameController.windowManager.setSoftKeys(17, (byte) 86, 23, (byte) 61, false);
                                break;
                            case 48:
                                // When a type 1 pane sits in a higher slot, it is closed first,
                                // then the top slot. The state is popped and the previous screen
                                // restored, and hotkeys are disabled when that screen is 20.
                                if (isActive((byte) 1) && indexOf(1) > typeSlot) {
                                    closeLast(1);
                                }
                                closeLast(1);
                                screen.popState();
                                if (screen.previousScreen == 20) {
                                    Board.hotkeysEnabled = false;
                                }
                                screen.returnToScreen(screen.previousScreen);
                                break;
                            default:
                                // Other types go back to position 0 and are paused, but no rebuild
                                // follows because result is -10, so the last drawn frame stays on
                                // the Board.
                                positions[typeSlot] = 0;
                                setPaused(typeSlot, true);
                                break;
                        }
                        doneMask |= 1 << typeSlot;
                        // The selected bit is cleared for good. Animation stops if every remaining
                        // selected slot is held.
                        short mask = selectedMask &= ~(1 << typeSlot);
                        for (int i = 0; i < slotCount; i++) {
                            if ((heldMask & 1 << i) != 0) {
                                mask &= ~(1 << i);
                            }
                        }
                        if (mask == 0) {
                            Board.setAnimating(false);
                        }
                        result = -10;
                    } else {
                        // Looping panes jump to loopFrames and continue like a normal step.
                        positions[slot] = loopFrames[slot];
                        result = 0;
                    }
                } else {
                    result = 0;
                }
                if (result != -10) {
                    if ((selectedMask & 1 << slot) != 0) {
                        Board.setAnimating(true);
                    }
                    short duration;
                    // The next timer uses the duration of the new frame. A zero or negative
                    // duration leaves the slot without a timer, so it stops on that frame.
                    if ((duration = frameDuration(slot, positions[slot])) > 0) {
                        timerIds[slot] = (byte) Timers.create(duration, 50 + slot, false);
                        Timers.start(timerIds[slot]);
                        timerRunningMask |= 1 << slot;
                    } else {
                        timerIds[slot] = -10;
                        timerRunningMask &= ~(1 << slot);
                    }
                    buildFrame(slot, positions[slot]);
                }
            }
        }
    }

    /**
     * Empties and resets the layers of all open slots, frees every type, cancels pending timers,
     * and zeros the masks and offsets. reverseMask and loopFrames are left as they are; open sets
     * both again.
     */
    public static void clear() {
        if (slotCount <= 0) {
            return;
        }
        for (int slot = 0; slot < slotCount; slot++) {
            for (int i = 0; i < Board.counts[slot]; i++) {
                Board.elements[slot][i] = null;
            }
            Board.counts[slot] = 0;
        }
        for (int slot = 0; slot < slotCount; slot++) {
            Board.resetLayer(slot, Board.layerBases[slot]);
        }
        // All 10 types are reset, not only those below slotCount, so indexOf cannot find an old
        // type afterwards.
        for (int i = 0; i < 10; i++) {
            paneTypes[i] = -10;
        }
        // Timers are cancelled per slot, and only where an id is stored.
        for (int slot = 0; slot < slotCount; slot++) {
            if (timerIds[slot] >= 0) {
                Timers.cancel(timerIds[slot]);
                timerIds[slot] = -10;
            }
        }
        slotCount = 0;
        hiddenMask = 0;
        selectedMask = 0;
        heldMask = 0;
        doneMask = 0;
        activeMask = 0;
        timerRunningMask = 0;
        for (int i = 0; i < offsetX.length; i++) {
            offsetX[i] = 0;
            offsetY[i] = 0;
        }
    }

    /**
     * With one or no slot open this is the same as clear. Otherwise it frees the slot at
     * slotCount-1: its timer is cancelled, its bits and offsets cleared, and its layer emptied.
     * Afterwards Board animation stays on only if a selected, unheld slot remains.
     */
    public static void closeLast(int count) {
        if (1 >= slotCount) {
            clear();
            return;
        }
        for (int slot = slotCount - 1; slot < slotCount; slot++) {
            paneTypes[slot] = -10;
            if (timerIds[slot] >= 0) {
                Timers.cancel(timerIds[slot]);
            }
            activeMask &= ~(1 << slot);
            doneMask &= ~(1 << slot);
            heldMask &= ~(1 << slot);
            hiddenMask &= ~(1 << slot);
            selectedMask &= ~(1 << slot);
            timerRunningMask &= ~(1 << slot);
            offsetX[slot] = 0;
            offsetY[slot] = 0;
            Board.resetLayer(slot, Board.layerBases[slot]);
            Board.setCount(0, slot);
        }
        slotCount--;
        boolean animating = false;
        for (int slot = 0; slot < slotCount; slot++) {
            if ((selectedMask & 1 << slot) != 0 && (heldMask & 1 << slot) == 0) {
                animating = true;
                break;
            }
        }
        if (!animating) {
            Board.setAnimating(false);
        }
    }

    /**
     * Ignored while the slot is locked by buildFrame. Elements move by the difference from the
     * stored offset, so repeated calls do not add up. For example, a stored (0, 10) and a new (0,
     * 75) move everything by (0, 65).
     */
    public static void setOffset(int slot, short x, short y) {
        if ((offsetLockMask & 1 << slot) != 0) {
            return;
        }
        if (slot < 0) {
            slot = slotCount;
        } else {
            for (int i = 0; i < Board.elements[slot].length; i++) {
                if (Board.elements[slot][i] != null) {
                    Board.elements[slot][i].move(x - offsetX[slot], y - offsetY[slot]);
                }
            }
            refresh(slot);
        }
        offsetX[slot] = x;
        offsetY[slot] = y;
    }

    /**
     * False when the type is not open in any slot.
     */
    static boolean isActive(byte type) {
        int slot;
        if ((slot = indexOf(type)) < 0) {
            return false;
        }
        return (activeMask & 1 << slot) != 0;
    }

    /**
     * Repaints every element counted in the slot's layer.
     */
    private static void refresh(int slot) {
        for (int i = 0; i < Board.counts[slot]; i++) {
            Board.elements[slot][i].repaint((byte) 100);
        }
    }

    /**
     * Jumps to the frame and rebuilds it at once. The timer is left alone, so the next event steps
     * on from this frame.
     */
    public static void setFrame(int slot, int frame) {
        if (slot < 0) {
            return;
        }
        positions[slot] = (short) frame;
        buildFrame(slot, frame);
    }

    /**
     * Changes only the position. The frame drawn changes at the next timer step, which builds the
     * position plus the step.
     */
    public static void setPosition(int slot, int frame) {
        positions[slot] = (short) frame;
    }

    public static void unlockOffset(int slot) {
        offsetLockMask &= ~(1 << slot);
    }

    /**
     * The new element takes the old one's layer and index, and setSlot records that place on it.
     * The old element is repainted and dropped. keepDepth copies the old depth, so the new element
     * draws at the same depth.
     */
    private static void replace(Drawable oldElement, Drawable newElement, boolean keepDepth) {
        byte layer = oldElement.layer;
        byte index = oldElement.index;
        if (Board.elements[layer][index] != null) {
            Board.elements[layer][index].repaint((byte) 70);
            Board.elements[layer][index] = null;
        }
        Board.elements[layer][index] = newElement;
        if (keepDepth) {
            newElement.depth = oldElement.depth;
        }
        newElement.setSlot(index, layer);
    }

    /**
     * Three rows of three text widgets: the first two of each row use alignment 1 and the third
     * alignment 2. For example, row 2 uses texts 6, 7 and 8. The first three sprites and text 9
     * are also registered.
     */
    private static void buildScoreTable(int slot, int frame) {
        for (int row = 0; row < 3; row++) {
            Widget first;
            (first = textAt(slot, row * 3)).alignment = 1;
            Board.register(first);
            Widget second;
            (second = textAt(slot, row * 3 + 1)).alignment = 1;
            Board.register(second);
            Widget third;
            (third = textAt(slot, row * 3 + 2)).alignment = 2;
            Board.register(third);
        }
        for (int i = 0; i < 3; i++) {
            Board.register((SpriteItem) Board.elementOfType(slot, (byte) 3, i));
        }
        Board.register(textAt(slot, 9));
        GameLogic.showArrows(false, false, false, true);
    }

    private static void buildHistoryTable(int slot, int frame) {
        // Text 6 shows the name of the level selected by scoreTableIndex. Texts 0 to 5 are then
        // registered in pairs.
        textAt(slot, 6).setText(TextUtil.selectVariant(ResourceCache.getBytes(Tables.levelTexts[Config.scoreTableIndex]),
                (byte) 42, (byte) 47, (byte) 42, !Config.altTextForm));
        for (int i = 0; i < 3; i++) {
            Board.register(textAt(slot, i << 1));
            Board.register(textAt(slot, (i << 1) + 1));
        }
        GameLogic.showArrows(false, false, false, true);
    }

    /**
     * Sprite 0 is hidden and sprite 1 shown, and text 0 gets id 51. Row i, from 1 to 4, hides
     * sprites 2i and 2i+1 and sets text i to id 51+i; for example, row 3 uses sprites 6 and 7 and
     * text 54. Any exception ends the setup silently, leaving the rest as built.
     */
    private static void buildList(int slot, int frame) {
        try {
            SpriteItem first;
            (first = imageAt(slot, 0)).setVisible(false);
            Board.register(first);
            SpriteItem second;
            (second = imageAt(slot, 1)).setVisible(true);
            Board.register(second);
            textAt(slot, 0).setText(TextUtil.selectVariant(ResourceCache.getBytes(51), (byte) 42, (byte) 47, (byte) 42,
                    !Config.altTextForm));
            for (int i = 1; i < 5; i++) {
                SpriteItem left;
                (left = imageAt(slot, i << 1)).setVisible(false);
                Board.register(left);
                SpriteItem right;
                (right = imageAt(slot, (i << 1) + 1)).setVisible(false);
                Board.register(right);
                textAt(slot, i).setText(TextUtil.selectVariant(ResourceCache.getBytes(51 + i), (byte) 42, (byte) 47,
                        (byte) 42, !Config.altTextForm));
            }
            textAt(slot, 5).setText(50);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void buildDartBoard(int slot, int frame) {
        // The score text starts at 301. Texts 4 to 23 get the labels 1 to 20.
        textAt(slot, 0).setText("301".getBytes());
        if (screen.currentScreen == 29) {
            textAt(slot, 2).setText(Tables.infoLine);
            textAt(slot, 3).setText(Tables.detailLine);
        }
        Board.register(imageAt(slot, 0));
        Board.register(imageAt(slot, 1));
        Board.register(imageAt(slot, 2));
        Board.register(imageAt(slot, 3));
        Board.register(imageAt(slot, 4));
        for (int i = 0; i < 20; i++) {
            textAt(slot, 4 + i).setText(new StringBuffer().append("").append(i + 1).toString().getBytes());
        }
    }

    private static void buildDartFlight(int slot, int frame) {
        // Runs on every flight frame. The last frame also consumes a dart and decides whether the
        // turn continues.
        GameLogic.advanceDartFlight(slot, frame);
        if (frame == frameCounts[slot] - 1) {
            GameLogic.useDart();
            GameLogic.showDartsLeft();
            // The values are read after useDart. Screen 19 uses the solo counts; otherwise the
            // current player's darts left modulo 3 and points left are used. For example, 6 darts
            // left gives 0 moves, which ends the turn.
            int moves = screen.currentScreen == 19 ? (int) Config.soloDartsLeft
                    : Config.playerOneTurn ? Config.playerOneDartsLeft % 3 : Config.playerTwoDartsLeft % 3;
            int score = screen.currentScreen == 19 ? Config.soloPointsLeft
                    : Config.playerOneTurn ? Config.playerOnePointsLeft : Config.playerTwoPointsLeft;
            setPaused(slot, true);
            if (score > 0 && moves > 0) {
                Config.canThrow = true;
            } else {
                if (screen.currentScreen == 29) {
                    Board.clearFocus();
                }
                // The endTurn text goes into the type 37 pane, which is resumed so that its
                // flashing animation plays.
                int textId = GameLogic.endTurn();
                int resultSlot;
                ((Widget) Board.child(resultSlot = indexOf(37), 0)).setText(textId);
                setPaused(resultSlot, false);
            }
            ((Widget) Board.elementOfType(indexOf(38), (byte) 5, 0))
                    .setText(new StringBuffer().append("").append(score).toString().getBytes());
            Sound.stop(true);
        }
    }

    /**
     * Builds the message text according to slideTextId: -1 builds the intro slide, -32 joins stage
     * texts with separators, and any other id is used directly. In all three cases
     * slideInsertTextId is inserted at marker byte 64.
     */
    private static void buildMessage(int slot, int frame) {
        SpriteItem background;
        (background = imageAt(slot, 0)).setVisible(false);
        Board.register(background);
        SpriteItem arrow;
        Board.register(arrow = imageAt(slot, 1));
        Widget message = textAt(slot, 0);
        byte[] text;
        if (Config.slideTextId == -1) {
            // Called before slideTextId and slideInsertTextId are read.
            GameLogic.setGameIntroSlide();
            text = TextUtil.insert(TextUtil.selectVariant(ResourceCache.getBytes(Config.slideTextId), (byte) 42, (byte) 47,
                    (byte) 42, !Config.altTextForm), ResourceCache.getBytes(Config.slideInsertTextId), (byte) 64, true);
        } else if (Config.slideTextId == -32) {
            byte[] body;
            // Stage 0 uses text 100 or 101 followed by the next game text. Stage 1 uses the
            // verdict and the next game text. Stage 2 puts text 122 or 123 between them. Any other
            // stage uses the verdict alone.
            switch (Config.stageIndex) {
                case 0: {
                    int second = GameLogic.nextGameTextId();
                    body = TextUtil.concat(TextUtil.concat(ResourceCache.getBytes(!Config.altTextForm ? 100 : 101),
                            Tables.separator), ResourceCache.getBytes(second));
                    break;
                }
                case 1: {
                    int first = GameLogic.stageVerdictTextId();
                    int second = GameLogic.nextGameTextId();
                    body = TextUtil.concat(TextUtil.concat(TextUtil.concat(null, ResourceCache.getBytes(first)),
                            Tables.separator), ResourceCache.getBytes(second));
                    break;
                }
                case 2: {
                    int first = GameLogic.stageVerdictTextId();
                    int second = GameLogic.nextGameTextId();
                    body = TextUtil.concat(TextUtil.concat(TextUtil.concat(TextUtil.concat(ResourceCache.getBytes(first),
                            Tables.separator), ResourceCache.getBytes(!Config.altTextForm ? 122 : 123)), Tables.separator),
                            ResourceCache.getBytes(second));
                    break;
                }
                default: {
                    body = ResourceCache.getBytes(GameLogic.stageVerdictTextId());
                    break;
                }
            }
            text = TextUtil.selectVariant(TextUtil.insert(body, ResourceCache.getBytes(Config.slideInsertTextId), (byte) 64, true),
                    (byte) 42, (byte) 47, (byte) 42, !Config.altTextForm);
        } else {
            text = TextUtil.selectVariant(TextUtil.insert(ResourceCache.getBytes(Config.slideTextId),
                    ResourceCache.getBytes(Config.slideInsertTextId), (byte) 64, true), (byte) 42, (byte) 47, (byte) 42,
                    !Config.altTextForm);
        }
        message.setText(text);
        // The arrow sprite shows only when the message can scroll down.
        arrow.setVisible(message.canScrollDown);
        Board.register(message);
        GameLogic.showTextArrows(message, false);
    }

    /**
     * Shows the tier code text from GameLogic.pickTierCode. The background sprite is hidden, the
     * arrow follows whether the text can scroll down, and the rectangle gets a fixed colour.
     */
    private static void buildFinalResult(int slot, int frame) {
        SpriteItem background;
        (background = imageAt(slot, 0)).setVisible(false);
        Board.register(background);
        SpriteItem arrow;
        Board.register(arrow = imageAt(slot, 1));
        Widget help;
        (help = textAt(slot, 0)).setText(GameLogic.pickTierCode());
        Board.register(help);
        arrow.setVisible(help.canScrollDown);
        rectAt(slot, 0).color = 2958418;
        GameLogic.showTextArrows(help, false);
    }
}
