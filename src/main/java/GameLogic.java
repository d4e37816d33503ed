public final class GameLogic {
    /**
     * Tracks the last two calls of countScore. True means the exact redraw of all six digits is
     * still to come; false means the next call commits the result.
     */
    private static boolean retryPending = true;

    /**
     * Draws a value 0..29 not yet in pixelBuffer and stores it in the first -1 entry. pixelBuffer
     * must not already hold all 30 values, or the draw never ends. If no entry is -1, the value is
     * not stored and slotIndex stays -1.
     */
    public static void startRound() {
        int available;
        for (available = Rand.randomInRange(0, 29); containsValue(Config.pixelBuffer, available); available = (byte) Rand.randomInRange(0, 29)) {
        }
        int slotIndex = -1;
        int i = 0;
        do {
            if (i >= Config.pixelBuffer.length) {
                break;
            }
            if (Config.pixelBuffer[i] == -1) {
                Config.pixelBuffer[i] = available;
                slotIndex = available;
                break;
            }
            i++;
        } while (true);
        // Tile indices are base + slotIndex * 7, then +1, +2, +2. fadeStep 0 and slot 3 give 217,
        // 218, 220, 222.
        int offset = Config.fadeStep == 0 ? 196 : 415;
        Config.tileCounts[0] = (offset + slotIndex * 7);
        Config.tileCounts[1] = (Config.tileCounts[0] + 1);
        Config.tileCounts[2] = (Config.tileCounts[1] + 2);
        Config.tileCounts[3] = Config.tileCounts[2] + 2;
    }

    public static void startQuiz() {
        // Same pattern as startRound: ring value 2 and speedLevel 1 give 683, 684, 686, 688.
        Config.tileCounts[0] = (634 + 21 * Config.ringOffsets[Config.fadeTarget] + (Config.speedLevel * 7));
        Config.tileCounts[1] = (Config.tileCounts[0] + 1);
        Config.tileCounts[2] = (Config.tileCounts[1] + 2);
        Config.tileCounts[3] = Config.tileCounts[2] + 2;
    }

    /**
     * fadeStep 0 writes rgbTemp[0] and any other fadeStep writes rgbTemp[1]. Layouts outside 0..2
     * change nothing.
     */
    public static void selectLayout(int layout) {
        switch (layout) {
            case 0:
                if (Config.fadeStep == 0) {
                    Config.rgbTemp[0] = 412;
                    Config.frameCounter = 406;
                } else {
                    Config.rgbTemp[1] = 631;
                    Config.frameCounter = 625;
                }
                break;
            case 1:
                if (Config.fadeStep == 0) {
                    Config.rgbTemp[0] = 413;
                    Config.frameCounter = 408;
                } else {
                    Config.rgbTemp[1] = 632;
                    Config.frameCounter = 627;
                }
                break;
            case 2:
                if (Config.fadeStep == 0) {
                    Config.rgbTemp[0] = 414;
                    Config.frameCounter = 410;
                } else {
                    Config.rgbTemp[1] = 633;
                    Config.frameCounter = 629;
                }
                break;
        }
    }

    public static void updateMajorityChoice() {
        int i = 0;
        byte[] abyte0 = new byte[3];
        for (i = 0; i < abyte0.length; i++) {
            // Totals both vote rows per option, and each total must stay within byte range. The
            // 47..49 codes set below match the ones pickTierCode stores.
            abyte0[i] = (byte) (Config.tileMap[0][i] + Config.tileMap[1][i]);
        }
        switch (i = argMaxRandomTie(abyte0)) {
            case 0:
                Config.frameCounter = 46;
                Config.rgbTemp[2] = 49;
                break;
            case 1:
                Config.frameCounter = 45;
                Config.rgbTemp[2] = 48;
                break;
            case 2:
                Config.frameCounter = 44;
                Config.rgbTemp[2] = 47;
                break;
        }
    }

    /**
     * Only options 0..2 count, in the row for the current fadeStep.
     */
    public static void recordAnswer(int i) {
        switch (i) {
            case 0:
                Config.tileMap[Config.fadeStep][0]++;
                break;
            case 1:
                Config.tileMap[Config.fadeStep][1]++;
                break;
            case 2:
                Config.tileMap[Config.fadeStep][2]++;
                break;
        }
    }

    /**
     * Returns the index of the largest value; an empty array fails at inBytes[0]. A later equal
     * value takes over on a coin flip, so a three-way tie picks index 2 half the time and indices
     * 0 and 1 a quarter each.
     */
    public static int argMaxRandomTie(byte[] inBytes) {
        int maxIndex = 0;
        byte maxValue = inBytes[0];
        int i = 0;
        for (i = 0; i < inBytes.length; i++) {
            if (maxValue < inBytes[i]) {
                maxValue = inBytes[i];
                maxIndex = i;
            } else if ((maxValue == inBytes[i]) && (Rand.next() % 2 != 0)) {
                maxValue = inBytes[i];
                maxIndex = i;
            }
        }
        return maxIndex;
    }

    public static int pickTierCode() {
        if (Config.bonusScore < 25000) {
            Config.rgbTemp[2] = 47;
            return Config.soundEnabled ? 895 : 901;
        }
        if (Config.bonusScore < 50000) {
            Config.rgbTemp[2] = 48;
            return Config.soundEnabled ? 893 : 899;
        } else {
            Config.rgbTemp[2] = 49;
            return Config.soundEnabled ? 891 : 897;
        }
    }

    /**
     * true shows sprite 1 and activates widget 0, while hiding sprite 0 and deactivating widget 1;
     * false does the reverse.
     */
    public static void setPanelVisibility(boolean i) {
        int j = Panes.indexOf(20);
        SpriteItem spriteitem = (SpriteItem) Board.getWidget(j, (byte) 3, 0);
        Widget widget = (Widget) Board.getWidget(j, (byte) 5, 0);
        SpriteItem spriteitem1 = (SpriteItem) Board.getWidget(j, (byte) 3, 1);
        Widget widget1 = (Widget) Board.getWidget(j, (byte) 5, 1);
        spriteitem.setVisible(!i);
        widget.setActive(i);
        spriteitem1.setVisible(i);
        widget1.setActive(!i);
        GameController.windowManager.redraw();
    }

    public static int lookupPoints() {
        int i = 0;
        if (Config.totalScore < 15000) {
            // Reads the ring entry before fadeTarget, so fadeTarget must be at least 1. Lower
            // totals use later rows: row 2 below 15000, row 1 below 30000.
            i = Resources.pointTable[2][Config.ringOffsets[Config.fadeTarget - 1]];
        } else if (Config.totalScore < 30000) {
            i = Resources.pointTable[1][Config.ringOffsets[Config.fadeTarget - 1]];
        } else {
            i = Resources.pointTable[0][Config.ringOffsets[Config.fadeTarget - 1]];
        }
        return i;
    }

    public static int getItemIcon() {
        int i = -1;
        // Icon codes step by 4 per ring value, the odd one used with sound on. Ring values outside
        // 0..4 give -1.
        switch (Config.ringOffsets[Config.fadeTarget]) {
            case 0:
                i = !Config.soundEnabled ? 102 : 103;
                break;
            case 1:
                i = !Config.soundEnabled ? 106 : 107;
                break;
            case 2:
                i = !Config.soundEnabled ? 110 : 111;
                break;
            case 3:
                i = !Config.soundEnabled ? 114 : 115;
                break;
            case 4:
                i = !Config.soundEnabled ? 118 : 119;
                break;
        }
        return i;
    }

    public static void setItemIcon() {
        // Same layout as getItemIcon, two higher. Ring values outside 0..4 leave lastKey
        // unchanged.
        switch (Config.ringOffsets[Config.fadeTarget]) {
            case 0:
                Config.lastKey = !Config.soundEnabled ? 104 : 105;
                break;
            case 1:
                Config.lastKey = !Config.soundEnabled ? 108 : 109;
                break;
            case 2:
                Config.lastKey = !Config.soundEnabled ? 112 : 113;
                break;
            case 3:
                Config.lastKey = !Config.soundEnabled ? 116 : 117;
                break;
            case 4:
                Config.lastKey = !Config.soundEnabled ? 120 : 121;
                break;
        }
    }

    /**
     * Two text panels share the bar of slot 16. Key 12 at the top of the second panel switches
     * back to the first. Key 13 at the bottom of the first switches to the second with its scroll
     * reset. Otherwise the bar follows the active panel.
     */
    public static void scrollQuestion(int i) {
        int j = Panes.indexOf(20);
        Widget widget = (Widget) Board.getWidget(j, (byte) 5, 0);
        Widget widget1 = (Widget) Board.getWidget(j, (byte) 5, 1);
        switch (i) {
            case 12:
                if (!widget1.scrolled && widget1.active && ((Panes.positions[Panes.indexOf(16)] == 0) || !widget1.canScroll())) {
                    setPanelVisibility(true);
                    adjustScrollBar(widget);
                    showArrows(true, false, true, true);
                    return;
                }
                if (!widget.active) {
                    adjustScrollBar(widget1);
                    showArrows(true, true, true, widget1.scrollable);
                    return;
                } else {
                    adjustScrollBar(widget);
                    showArrows(true, widget.scrolled, true, true);
                    return;
                }
            case 13:
                if (!widget.scrollable && widget.active && (Panes.positions[Panes.indexOf(16)] == Panes.limits[Panes.indexOf(16)] - 1)) {
                    setPanelVisibility(false);
                    widget.scrollOffset = 0;
                    if (!widget.canScroll()) {
                        widget.centerText();
                    }
                    widget.repaint((byte) 100);
                    adjustScrollBar(widget1);
                    showArrows(true, true, true, widget1.scrollable);
                    return;
                }
                if (!widget.active) {
                    adjustScrollBar(widget1);
                    showArrows(true, true, true, widget1.scrollable);
                    return;
                } else {
                    adjustScrollBar(widget);
                    showArrows(true, widget.scrolled, true, true);
                    return;
                }
        }
    }

    /**
     * Puts the current entry at the top of the five-row history, pushes older rows down and drops
     * the fifth. Each name row is 14 bytes, with bigText in bytes 0..6 and smallText in 7..13, so
     * each part must be at most 7 bytes.
     */
    public static void prepareSummary() {
        byte[][] abyte0 = SaveData.names;
        int[] ai = SaveData.scores;
        SaveData.names = new byte[5][14];
        SaveData.scores = new int[5];
        System.arraycopy(Config.bigText, 0, SaveData.names[0], 0, Config.bigText.length);
        System.arraycopy(Config.smallText, 0, SaveData.names[0], 7, Config.smallText.length);
        // Stores the 47..49 code last written to rgbTemp[2] by pickTierCode or
        // updateMajorityChoice, rather than bonusScore.
        SaveData.scores[0] = Config.rgbTemp[2];
        int i = 0;
        do {
            // Copying stops at the first null old row, which leaves the rest of the new table
            // zero-filled.
            if (i >= 4 || abyte0[i] == null) {
                break;
            }
            System.arraycopy(abyte0[i], 0, SaveData.names[i + 1], 0, abyte0[i].length);
            SaveData.scores[i + 1] = ai[i];
            i++;
        } while (true);
        SaveData.save();
    }

    /**
     * Inserts bonusScore into the five-entry levels table, which is kept in descending order, then
     * saves. Entries equal to the new score stay above it.
     */
    public static void initScoreList() {
        // The old arrays are kept and fresh ones built, so the copy reads from ai and abyte0 while
        // writing the new tables.
        int[] ai = SaveData.levels;
        byte abyte0[][] = SaveData.levelNames;
        SaveData.levels = new int[5];
        SaveData.levelNames = new byte[5][7];
        byte byte0 = -1;
        // byte0 ends as the row for the new score. If no stored score is lower, the loop runs out
        // with byte0 at 4 and the new score replaces the last row.
        int i = 0;
        do {
            if (i >= SaveData.levels.length) {
                break;
            }
            byte0++;
            if (ai[i] < Config.bonusScore) {
                // Records where the new entry shows on the three-row list page. Rows 0..2 give
                // soundIndex equal to the row and musicIndex 0. Row 4 gives soundIndex 0 and
                // musicIndex 0. Row 3 gives musicIndex -1, which scrollPrizePage raises to 0. Both
                // stay unchanged when no lower score is found.
                Config.musicIndex = byte0 < 3 ? (byte) 0 : (byte) (byte0 - 3 - 1);
                Config.soundIndex = byte0 < 3 ? byte0 : (byte) 0;
                break;
            }
            SaveData.levels[i] = ai[i];
            System.arraycopy(abyte0[i], 0, SaveData.levelNames[i], 0, abyte0[i].length);
            i++;
        } while (true);
        SaveData.levels[byte0] = Config.bonusScore;
        // Only bigText is stored as the name, and it must fit in 7 bytes.
        System.arraycopy(Config.bigText, 0, SaveData.levelNames[byte0], 0, Config.bigText.length);
        // Rows from byte0 on move down one place, and the old row 4 is dropped.
        for (i = byte0; i < 4; i++) {
            SaveData.levels[i + 1] = ai[i];
            System.arraycopy(abyte0[i], 0, SaveData.levelNames[i + 1], 0, abyte0[i].length);
        }
        SaveData.save();
    }

    /**
     * Same insertion as initScoreList, applied to ids when byte0 is 1 and to ranks for any other
     * value.
     */
    public static void saveResult(byte byte0) {
        switch (byte0) {
            case 1:
                int ai[] = SaveData.ids;
                byte abyte0[][] = SaveData.idNames;
                SaveData.ids = new int[5];
                SaveData.idNames = new byte[5][7];
                byte byte2 = -1;
                int i = 0;
                do {
                    if (i >= SaveData.ids.length) {
                        break;
                    }
                    byte2++;
                    if (ai[i] < Config.bonusScore) {
                        Config.musicIndex = byte2 < 3 ? (byte) 0 : (byte) (byte2 - 3 - 1);
                        Config.soundIndex = byte2 < 3 ? byte2 : (byte) 0;
                        break;
                    }
                    SaveData.ids[i] = ai[i];
                    System.arraycopy(abyte0[i], 0, SaveData.idNames[i], 0, abyte0[i].length);
                    i++;
                } while (true);
                SaveData.ids[byte2] = Config.bonusScore;
                System.arraycopy(Config.bigText, 0, SaveData.idNames[byte2], 0, Config.bigText.length);
                for (i = byte2; i < 4; i++) {
                    SaveData.ids[i + 1] = ai[i];
                    System.arraycopy(abyte0[i], 0, SaveData.idNames[i + 1], 0, abyte0[i].length);
                }
                break;
            default:
                int[] ai1 = SaveData.ranks;
                byte[][] abyte1 = SaveData.rankNames;
                SaveData.ranks = new int[5];
                SaveData.rankNames = new byte[5][7];
                byte byte1 = -1;
                int i1 = 0;
                do {
                    if (i1 >= SaveData.ranks.length) {
                        break;
                    }
                    byte1++;
                    if (ai1[i1] < Config.bonusScore) {
                        Config.musicIndex = byte1 < 3 ? (byte) 0 : (byte) (byte1 - 3 - 1);
                        Config.soundIndex = byte1 < 3 ? byte1 : (byte) 0;
                        break;
                    }
                    SaveData.ranks[i1] = ai1[i1];
                    System.arraycopy(abyte1[i1], 0, SaveData.rankNames[i1], 0, abyte1[i1].length);
                    i1++;
                } while (true);
                SaveData.ranks[byte1] = Config.bonusScore;
                System.arraycopy(Config.bigText, 0, SaveData.rankNames[byte1], 0, Config.bigText.length);
                for (i1 = byte1; i1 < 4; i1++) {
                    SaveData.ranks[i1 + 1] = ai1[i1];
                    System.arraycopy(abyte1[i1], 0, SaveData.rankNames[i1 + 1], 0, abyte1[i1].length);
                }
                break;
        }
        SaveData.save();
    }

    /**
     * Table codes here differ from saveResult: 1 clears ranks and 2 clears ids. The data is
     * saved for any code, even one that clears nothing.
     */
    public static void applyChoice(byte byte0) {
        switch (byte0) {
            case 0:
                SaveData.levels = new int[5];
                SaveData.levelNames = new byte[5][7];
                break;
            case 1:
                SaveData.ranks = new int[5];
                SaveData.rankNames = new byte[5][7];
                break;
            case 2:
                SaveData.ids = new int[5];
                SaveData.idNames = new byte[5][7];
                break;
            case 3:
                SaveData.scores = new int[5];
                SaveData.names = new byte[5][14];
                break;
        }
        SaveData.save();
    }

    /**
     * Shows three history rows starting at soundIndex. Key 12 moves up one row and key 13 down
     * one; soundIndex stays in 0..2, so rows up to index 4 are read.
     */
    public static void scrollInfoPage(int j) {
        Config.hasTouch = false;
        int i = Panes.indexOf(49);
        Widget[][] awidget = new Widget[3][2];
        int k = 0;
        int l = 0;
        for (l = 0; l < awidget.length; l++) {
            // Each row owns two consecutive widgets, at indices 2l and 2l+1.
            k = l << 1;
            awidget[l][0] = (Widget) Board.child(i, k++);
            awidget[l][1] = (Widget) Board.child(i, k);
        }
        switch (j) {
            case 12:
                Config.soundIndex = Config.soundIndex > 0 ? --Config.soundIndex : 0;
                break;
            case 13:
                Config.soundIndex = Config.soundIndex < 2 ? ++Config.soundIndex : 2;
                break;
        }
        for (l = 0; l < awidget.length; l++) {
            byte[] bytemp = new byte[7];
            byte[] bytemp1 = new byte[7];
            byte abyte0[] = null;
            System.arraycopy(SaveData.names[Config.soundIndex + l], 0, bytemp, 0, 7);
            System.arraycopy(SaveData.names[Config.soundIndex + l], 7, bytemp1, 0, 7);
            // String.trim drops zero bytes, so a row that was never written trims to empty.
            byte abyte1[] = (new String(bytemp)).trim().toUpperCase().getBytes();
            byte abyte2[] = (new String(bytemp1)).trim().toUpperCase().getBytes();
            // A row is shown only when both name halves are non-empty. hasTouch becomes true if
            // any row has a first half.
            if (abyte1.length > 0 && abyte2.length > 0) {
                byte abyte3[] = TextUtil.concat(abyte1, Resources.keyBytes);
                abyte0 = TextUtil.concat(abyte3, abyte2);
            }
            awidget[l][0].setText(abyte1.length > 0 && abyte2.length > 0 ? abyte0 : "".getBytes());
            awidget[l][1].setText(abyte1.length > 0 && abyte2.length > 0 ? TextUtil.selectVariant(ResourceCache.getBytes(SaveData.scores[Config.soundIndex + l]), (byte) 42, (byte) 47, (byte) 42, !Config.soundEnabled) : "".getBytes());
            if (abyte1.length > 0 && !Config.hasTouch) {
                Config.hasTouch = true;
            }
        }
        // Scales soundIndex 0..2 onto the bar range: with a limit of 11 and soundIndex 1 this
        // gives 5.
        Panes.setFrame(Panes.indexOf(16), (Panes.limits[Panes.indexOf(16)] - 1) * Config.soundIndex / 2);
        showArrows(false, Config.soundIndex > 0, false, Config.soundIndex < 2);
    }

    /**
     * Widgets at indices 0..8 form three rows of position number, name and value, the row markers
     * sit at 9..11 and the header at 12. soundIndex is the first table row shown and musicIndex
     * the highlighted row on the page. Moving past the top or bottom of the page shifts soundIndex
     * instead. Any exception ends the refresh silently.
     */
    public static void scrollPrizePage(int i) {
        try {
            Config.hasTouch = false;
            int j = Panes.indexOf(50);
            Widget[][] awidget = new Widget[3][3];
            int k = 0;
            for (int l = 0; l < awidget.length; l++) {
                k = l * 3;
                awidget[l][0] = (Widget) Board.child(j, k++);
                awidget[l][1] = (Widget) Board.child(j, k++);
                awidget[l][2] = (Widget) Board.child(j, k++);
            }
            SpriteItem aspriteitem[] = new SpriteItem[3];
            for (int i1 = 0; i1 < aspriteitem.length; i1++) {
                aspriteitem[i1] = (SpriteItem) Board.child(j, k++);
            }
            Widget widget = (Widget) Board.child(j, k);
            if (Config.musicIndex < 0) {
                Config.musicIndex = 0;
            }
            // The old row is unstyled before musicIndex changes, and the new one is styled after.
            styleRow(awidget[Config.musicIndex], aspriteitem[Config.musicIndex], false);
            switch (i) {
                case 12:
                    if (Config.musicIndex == 0) {
                        Config.soundIndex = Config.soundIndex > 0 ? --Config.soundIndex : 0;
                    }
                    Config.musicIndex = Config.musicIndex > 0 ? --Config.musicIndex : 0;
                    break;
                case 13:
                    if (Config.musicIndex == 2) {
                        Config.soundIndex = Config.soundIndex < 2 ? ++Config.soundIndex : 2;
                    }
                    Config.musicIndex = Config.musicIndex < 2 ? ++Config.musicIndex : 2;
                    break;
            }
            styleRow(awidget[Config.musicIndex], aspriteitem[Config.musicIndex], true);
            switch (Config.cursorCol) {
                default:
                    break;
                case 0:
                    widget.setText(37);
                    for (int l = 0; l < awidget.length; l++) {
                        byte abyte0[] = (new String(SaveData.levelNames[Config.soundIndex + l])).trim().toUpperCase().getBytes();
                        // Position numbers are 1-based: soundIndex 2 shows 3, 4 and 5.
                        awidget[l][0].setText((Config.soundIndex + l + 1 + "").getBytes());
                        awidget[l][1].setText(abyte0.length > 0 ? abyte0 : "".getBytes());
                        awidget[l][2].setText(abyte0.length > 0 ? ("" + SaveData.levels[Config.soundIndex + l]).getBytes() : "".getBytes());
                        if (abyte0.length > 0 && !Config.hasTouch) {
                            Config.hasTouch = true;
                        }
                    }
                    break;
                case 1:
                    widget.setText(179);
                    for (int i1 = 0; i1 < awidget.length; i1++) {
                        byte abyte1[] = (new String(SaveData.rankNames[Config.soundIndex + i1])).trim().toUpperCase().getBytes();
                        awidget[i1][0].setText((Config.soundIndex + i1 + 1 + "").getBytes());
                        awidget[i1][1].setText(abyte1.length > 0 ? abyte1 : "".getBytes());
                        awidget[i1][2].setText(abyte1.length > 0 ? ("" + SaveData.ranks[Config.soundIndex + i1]).getBytes() : "".getBytes());
                        if (abyte1.length > 0 && !Config.hasTouch) {
                            Config.hasTouch = true;
                        }
                    }
                    break;
                case 2:
                    widget.setText(178);
                    for (int j1 = 0; j1 < awidget.length; j1++) {
                        byte abyte2[] = (new String(SaveData.idNames[Config.soundIndex + j1])).trim().toUpperCase().getBytes();
                        awidget[j1][0].setText((Config.soundIndex + j1 + 1 + "").getBytes());
                        awidget[j1][1].setText(abyte2.length > 0 ? abyte2 : "".getBytes());
                        awidget[j1][2].setText(abyte2.length > 0 ? ("" + SaveData.ids[Config.soundIndex + j1]).getBytes() : "".getBytes());
                        if (abyte2.length > 0 && !Config.hasTouch) {
                            Config.hasTouch = true;
                        }
                    }
                    break;
            }
            Panes.setFrame(Panes.indexOf(16), (Panes.limits[Panes.indexOf(16)] - 1) * Config.soundIndex / 2);
            // Up stays enabled unless the first row is highlighted on the first page. Down stays
            // enabled unless the last row is highlighted on the last page.
            showArrows(false, Config.soundIndex != 0 || Config.musicIndex != 0, false, Config.soundIndex != 2 || Config.musicIndex != 2);
        } catch (Exception exception) {
        }
    }

    private static void styleRow(Widget awidget[], SpriteItem spriteitem, boolean flag) {
        spriteitem.setFrame(flag ? 65551 : 65559);
        for (int j = 0; j < awidget.length; j++) {
            awidget[j].setState(j == 1 ? (byte) (flag ? 6 : 1) : (byte) (flag ? 2 : 8));
        }
    }

    /**
     * Sorts a vector into five codes. i > 0 and j >= 0 gives 0; i <= 0 and j > 0 gives 1; i < 0
     * and j <= 0 gives 2; i >= 0 and j < 0 gives 3; both zero gives 4. The sign test uses i * j,
     * so the product must fit in an int.
     */
    public static byte colorAt(int i, int j) {
        int k = i * j;
        return (byte) (k > 0 ? i <= 0 ? 2 : 0 : k >= 0 ? i != 0 ? i > 0 ? 0 : 2 : j != 0 ? j > 0 ? 1 : 3 : 4 : i <= 0 ? 1 : 3);
    }

    /**
     * Codes 0 and 2 scale |y| / |x| by 10^7, and codes 1 and 3 scale |x| / |y|. A code from
     * colorAt for the same vector never has a zero divisor. Example: x 3, y 4 with code 0
     * gives 13333333.
     */
    private static int computeWeight(byte byte0, int mapX, int mapY) {
        int i = 0;
        long x = 0L;
        byte byte1 = 0;
        mapX = Math.abs(mapX);
        mapY = Math.abs(mapY);
        switch (byte0) {
            case 0:
            case 2:
                x = mapY * 10000000L / mapX;
                byte1 = bucketIndex(x);
                break;
            case 1:
            case 3:
                x = mapX * 10000000L / mapY;
                byte1 = bucketIndex(x);
                break;
        }
        // weightTable holds four equal sections, one per code 0..3, each indexed by bucket.
        int j = Resources.weightTable.length >> 2;
        return i = Resources.weightTable[j * byte0 + byte1];
    }

    /**
     * Returns the index of the first limit above l, or bucketLimits.length when none is. Each
     * weightTable section therefore needs one more entry than bucketLimits has, and the limits are
     * read as ascending.
     */
    private static byte bucketIndex(long l) {
        int i = 0;
        do {
            if (i >= Resources.bucketLimits.length) {
                break;
            }
            if (l < Resources.bucketLimits[i]) {
                return (byte) i;
            }
            i++;
        } while (true);
        return (byte) Resources.bucketLimits.length;
    }

    public static void fillAt(byte byte0, int i, int j) {
        int k = 0;
        int kind = 0;
        kind = i * i + j * j;
        // Bands by squared distance: up to innerLimits[0] gives 50 and up to innerLimits[1] gives
        // 25. Inside the midLimits band the points are 3 times the weight, and inside the
        // outerLimits band 2 times. Beyond outerLimits[1] there are no points, and anywhere else
        // the plain weight.
        kind = kind <= Resources.innerLimits[0] ? 50 : kind <= Resources.innerLimits[1] ? 25 : kind > Resources.midLimits[0] && kind <= Resources.midLimits[1] ? 3 : kind > Resources.outerLimits[0] && kind <= Resources.outerLimits[1] ? 2 : kind > Resources.outerLimits[1] ? 0 : 1;
        switch (kind) {
            case 3:
            case 2:
                k = kind * computeWeight(byte0, i, j);
                break;
            case 50:
            case 25:
                k = kind;
                break;
            case 1:
                k = computeWeight(byte0, i, j);
                break;
            case 0:
                k = 0;
                break;
        }
        if (Panes.screen.currentScreen == 19) {
            // A hit worth more than what remains is ignored entirely rather than clamped: 30 left
            // and 50 points still leaves 30.
            Config.maxFrames = Config.maxFrames - k > -1 ? Config.maxFrames - k : Config.maxFrames;
            if (Config.frameRate < 20) {
                // On screen 19 with frameRate below 20, each hit also costs 1000 bonus points.
                // This is skipped when it would go below zero.
                Config.bonusScore = Config.bonusScore - 1000 < 0 ? Config.bonusScore : Config.bonusScore - 1000;
            }
        } else if (Config.autoPlay) {
            Config.viewWidth = Config.viewWidth - k > -1 ? Config.viewWidth - k : Config.viewWidth;
        } else {
            Config.viewHeight = Config.viewHeight - k > -1 ? Config.viewHeight - k : Config.viewHeight;
        }
    }

    /**
     * Advances the flight one frame. For short distances dir serves as the frame count; long
     * distances accumulate startX and endY on each call. Positions are kept in 8.8 fixed point.
     */
    public static void moveSprite(int slotId, int dir) {
        try {
            Panes.clearHidden(slotId);
            if (Math.abs(Config.offsetX) < Panes.limits[slotId]) {
                if (Config.startX != 0) {
                    // With startX 4 and dir 8, (8 << 8) / 4 = 512, which is 2 pixels. The sign of
                    // offsetX picks the direction.
                    Config.offsetY = (dir << 8) / (Config.offsetX < 0 ? -Config.startX : Config.startX);
                }
            } else {
                Config.offsetY = Config.offsetY + Config.startX;
            }
            if (Math.abs(Config.startY) < Panes.limits[slotId]) {
                if (Config.endY != 0) {
                    Config.endX = (dir << 8) / (Config.startY < 0 ? -Config.endY : Config.endY);
                }
            } else {
                Config.endX = Config.endX + Config.endY;
            }
            // The position is capped at the target distance, and the short casts need offsets that
            // fit in 16 bits.
            int k = (short) (Math.abs(Config.offsetY >> 8) > Math.abs(Config.offsetX) ? Config.offsetX : Config.offsetY >> 8);
            int l = (short) (Math.abs(Config.endX >> 8) > Math.abs(Config.startY) ? Config.startY : Config.endX >> 8);
            Panes.setOffset(slotId, (short) k, (short) l);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Prepares a flight from x 120 on one of two lanes. Codes 0, 1 and 4 use slot 39 at ground
     * 141, and codes 2 and 3 use slot 40 at ground 231; the other lane's slot is reset. dir must
     * be 0..4, or no slot is chosen.
     */
    public static void drawMarker(byte dir, int targetX, int targetY) {
        Config.offsetY = 0;
        Config.startX = 0;
        Config.endX = 0;
        Config.endY = 0;
        int i = -1;
        int groundY = 0;
        switch (dir) {
            case 0:
            case 1:
            case 4:
                i = Panes.indexOf(39);
                groundY = 141;
                Panes.setFrame(Panes.indexOf(40), 0);
                Panes.setFlagged(Panes.indexOf(40), true);
                break;
            case 2:
            case 3:
                i = Panes.indexOf(40);
                groundY = 231;
                Panes.setFrame(Panes.indexOf(39), 0);
                Panes.setFlagged(Panes.indexOf(39), true);
                break;
        }
        Panes.setOffset(i, (short) 120, (short) 0);
        Config.offsetX = targetX - 120;
        if (Config.offsetX != 0) {
            // For a distance shorter than the slot limit, startX is frames per pixel; otherwise it
            // is pixels per frame in 8.8 fixed point, plus 1. Limit 20 with distance 5 gives 4,
            // and distance 50 gives 641.
            Config.startX = (Math.abs(Config.offsetX) < Panes.limits[i]) ? Panes.limits[i] / Math.abs(Config.offsetX) : (Config.offsetX << 8) / Panes.limits[i] + 1;
        }
        Config.startY = targetY - groundY;
        if (Config.startY != 0) {
            Config.endY = (Math.abs(Config.startY) < Panes.limits[i]) ? Panes.limits[i] / Math.abs(Config.startY) : (Config.startY << 8) / Panes.limits[i] + 1;
        }
        Panes.setPaused(i, false);
        Panes.setFrame(i, 0);
        Panes.setFlagged(i, false);
    }

    public static int[] cursorPosition() {
        int ai[] = new int[2];
        int i = Panes.indexOf(38);
        SpriteItem spriteitem = (SpriteItem) Board.getWidget(i, (byte) 3, 2);
        SpriteItem spriteitem1 = (SpriteItem) Board.getWidget(i, (byte) 3, 3);
        ai[0] = spriteitem1.bounds.left + (spriteitem1.bounds.getWidth() >> 1);
        ai[1] = spriteitem.bounds.top + (spriteitem.bounds.getHeight() >> 1);
        return ai;
    }

    public static void decrementCounter() {
        if (Panes.screen.currentScreen == 19) {
            Config.frameRate--;
        } else if (Config.autoPlay) {
            Config.cellWidth--;
        } else {
            Config.cellHeight--;
        }
    }

    public static void resetCursor() {
        int i = Panes.indexOf(38);
        SpriteItem spriteitem = (SpriteItem) Board.child(i, 4);
        // Picks the counter the same way as decrementCounter. The indicator frame cycles with the
        // count modulo 3 and is hidden at zero or below; the number itself is always written.
        byte byte1 = (Panes.screen.currentScreen == 19) ? Config.frameRate : (Config.autoPlay) ? Config.cellWidth : Config.cellHeight;
        if (byte1 > 0) {
            spriteitem.setVisible(true);
            switch (byte1 % 3) {
                case 0:
                    spriteitem.setFrame(65581);
                    break;
                case 1:
                    spriteitem.setFrame(196653);
                    break;
                case 2:
                    spriteitem.setFrame(131117);
                    break;
            }
        } else {
            spriteitem.setVisible(false);
        }
        Widget widget = (Widget) Board.getWidget(Panes.indexOf(38), (byte) 5, 1);
        widget.setText((byte1 + "").getBytes());
    }

    /**
     * Moves sprite 2 vertically by initialLives within sprite 0's bounds. It snaps to the edge and
     * reverses the step when it leaves them.
     */
    public static void moveCursorY() {
        int i = Panes.indexOf(38);
        SpriteItem spriteitem = (SpriteItem) Board.getWidget(i, (byte) 3, 0);
        SpriteItem spriteitem1 = (SpriteItem) Board.getWidget(i, (byte) 3, 2);
        spriteitem1.move(0, Config.initialLives);
        if (spriteitem1.bounds.top < spriteitem.bounds.top) {
            spriteitem1.moveTo(spriteitem1.bounds.left, spriteitem.bounds.top);
            Config.initialLives = -Config.initialLives;
        } else if (spriteitem1.bounds.bottom > spriteitem.bounds.bottom) {
            spriteitem1.moveTo(spriteitem1.bounds.left, spriteitem.bounds.bottom - spriteitem1.bounds.getHeight());
            Config.initialLives = -Config.initialLives;
        }
    }

    /**
     * Moves sprite 3 horizontally by retries within sprite 1's bounds, reversing the step at
     * either edge.
     */
    public static void moveCursorX() {
        int i = Panes.indexOf(38);
        SpriteItem spriteitem = (SpriteItem) Board.getWidget(i, (byte) 3, 1);
        SpriteItem spriteitem1 = (SpriteItem) Board.getWidget(i, (byte) 3, 3);
        spriteitem1.move(Config.retries, 0);
        if (spriteitem1.bounds.left < spriteitem.bounds.left) {
            spriteitem1.moveTo(spriteitem.bounds.left, spriteitem1.bounds.top);
            Config.retries = -Config.retries;
        } else if (spriteitem1.bounds.right > spriteitem.bounds.right) {
            spriteitem1.moveTo(spriteitem.bounds.right - spriteitem1.bounds.getWidth(), spriteitem1.bounds.top);
            Config.retries = -Config.retries;
        }
    }

    private static void flushState() {
        Timers.cancel(Config.prevIndex);
        Events.remove(76);
        Timers.cancel(Config.lastIndex);
        Events.remove(77);
        Board.refresh();
    }

    /**
     * Decides what follows a turn and returns the next state code. Every ending path sets flashing
     * and calls flushState first.
     */
    public static int nextState() {
        if (Panes.screen.currentScreen == 19) {
            Config.flashing = true;
            flushState();
            if (Config.maxFrames == 0) {
                return 59;
            }
            return 66;
        }
        if (Config.autoPlay) {
            if (Config.viewWidth == 0) {
                Config.flashing = true;
                flushState();
                return 151;
            }
            // The autoPlay side still has points, so the turn goes back to the manual side.
            Config.autoPlay = false;
            Config.flashing = false;
            return 154;
        }
        if (Config.viewHeight == 0) {
            Config.flashing = true;
            flushState();
            return 152;
        }
        // The manual side still has moves, so play switches to autoPlay.
        if (Config.cellHeight > 0) {
            Config.flashing = false;
            Config.autoPlay = true;
            Config.flashing = false;
            return 153;
        }
        Config.flashing = true;
        flushState();
        // viewWidth below viewHeight returns 151; equal or greater returns 152.
        if (Config.viewWidth < Config.viewHeight) {
            return 151;
        } else {
            return 152;
        }
    }

    public static void clearMarks() {
        int i = Panes.indexOf(38);
        Widget widget = (Widget) Board.getWidget(i, (byte) 5, 2);
        widget.setState(Config.autoPlay ? (byte) 5 : 9);
        Widget widget1 = (Widget) Board.getWidget(i, (byte) 5, 3);
        widget1.setState(!Config.autoPlay ? (byte) 5 : 9);
    }

    /**
     * Cell groups of slot 41: group 0 is cell 0, group 1 cells 1..4, group 2 cells 5..8. Marked
     * images are 1, 3 and 5, and unhighlight restores 0, 2 and 4.
     */
    public static void highlight(byte byte0) {
        int i = Panes.indexOf(41);
        switch (byte0) {
            case 0:
                SpriteItem spriteitem = (SpriteItem) Board.child(i, 0);
                spriteitem.setImage(49, (short) 1);
                break;
            case 1:
                for (int j = 1; j < 5; j++) {
                    SpriteItem spriteitem1 = (SpriteItem) Board.child(i, j);
                    spriteitem1.setImage(49, (short) 3);
                }

                break;
            case 2:
                for (int k = 5; k < 9; k++) {
                    SpriteItem spriteitem2 = (SpriteItem) Board.child(i, k);
                    spriteitem2.setImage(49, (short) 5);
                }

                break;
        }
        GameController.pressAnimationDone = true;
    }

    public static void unhighlight(byte row) {
        int slot = Panes.indexOf(41);
        switch (row) {
            case 0:
                SpriteItem sprite = (SpriteItem) Board.child(slot, 0);
                sprite.setImage(49, (short) 0);
                break;
            case 1:
                for (int col = 1; col < 5; col++) {
                    SpriteItem sprite2 = (SpriteItem) Board.child(slot, col);
                    sprite2.setImage(49, (short) 2);
                }
                break;
            case 2:
                for (int numIndex = 5; numIndex < 9; numIndex++) {
                    SpriteItem sprite3 = (SpriteItem) Board.child(slot, numIndex);
                    sprite3.setImage(49, (short) 4);
                }
                break;
        }
        GameController.pressAnimationDone = false;
    }

    /**
     * Only the first cell of each group is checked, so a group must always be changed as a whole.
     */
    public static boolean isHighlighted(int row) {
        int slot = Panes.indexOf(41);
        switch (row) {
            case 0:
                SpriteItem sprite = (SpriteItem) Board.child(slot, 0);
                if (sprite.spriteIndex != 1) {
                    return false;
                }
                break;
            case 1:
                SpriteItem sprite2 = (SpriteItem) Board.child(slot, 1);
                if (sprite2.spriteIndex != 3) {
                    return false;
                }
                break;
            case 2:
                SpriteItem sprite3 = (SpriteItem) Board.child(slot, 5);
                if (sprite3.spriteIndex != 5) {
                    return false;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    public static void setCounterDigits(int i) {
        Widget widget = (Widget) Board.getWidget(i, (byte) 5, 0);
        widget.setText("5".getBytes());
        Widget widget1 = (Widget) Board.getWidget(i, (byte) 5, 1);
        widget1.setText("2".getBytes());
        Widget widget2 = (Widget) Board.getWidget(i, (byte) 5, 2);
        widget2.setText("4".getBytes());
        Widget widget3 = (Widget) Board.getWidget(i, (byte) 5, 3);
        widget3.setText("8".getBytes());
        Widget widget4 = (Widget) Board.getWidget(i, (byte) 5, 4);
        widget4.setText("6".getBytes());
        Widget widget5 = (Widget) Board.getWidget(i, (byte) 5, 5);
        widget5.setText("1".getBytes());
        Widget widget6 = (Widget) Board.getWidget(i, (byte) 5, 6);
        widget6.setText("7".getBytes());
        Widget widget7 = (Widget) Board.getWidget(i, (byte) 5, 7);
        widget7.setText("9".getBytes());
        Widget widget8 = (Widget) Board.getWidget(i, (byte) 5, 8);
        widget8.setText("3".getBytes());
    }

    public static void startSequence() {
        int i = Panes.indexOf(41);
        for (int j = 0; j < 9; j++) {
            Widget widget = (Widget) Board.getWidget(i, (byte) 5, j);
            widget.setVisible(false);
        }
    }

    /**
     * Splits at spaces that come more than two bytes after the previous split, so a one-byte word
     * joins the next piece. Each piece keeps its trailing space: "ab cd" gives splits -1, 2, 4 and
     * pieces "ab " and "cd". Empty input yields one empty piece.
     */
    public static byte[][] parseRound(byte[] bytes) {
        int i = 0;
        int[] ai;
        if (bytes.length < 2) {
            // At least two entries are needed, for the -1 start and the final end marker.
            ai = new int[2];
        } else {
            ai = new int[bytes.length];
        }
        ai[i++] = -1;
        for (int j = 0; j < bytes.length; j++) {
            char c = BitmapFont.charAt(bytes, j);
            if (c == 32 && j - ai[i - 1] > 2) {
                ai[i++] = j;
            }
        }
        ai[i++] = bytes.length - 1;
        int ai1[] = new int[i];
        System.arraycopy(ai, 0, ai1, 0, i);
        byte abyte0[][] = new byte[ai1.length - 1][];
        for (int k = 0; k < abyte0.length; k++) {
            abyte0[k] = new byte[ai1[k + 1] - ai1[k]];
            System.arraycopy(bytes, ai1[k] + 1, abyte0[k], 0, ai1[k + 1] - ai1[k]);
        }
        return abyte0;
    }

    private static int measureWidth(int i) {
        return BitmapFont.measureText(Config.grid[i], 2);
    }

    /**
     * Returns an [x, y] for each position in pieceOrder. The first pass fills lines left to right;
     * the second spreads the words of each line across the width and the lines down the height.
     */
    public static short[][] pieceCount() {
        Object obj = null;
        int i = 0;
        int j = 1;
        int k = 1;
        int l = Config.grid.length;
        int ai[] = new int[2];
        ai[0] = 0;
        ai[1] = ResourceCache.images[52].getHeight();
        for (int i1 = 0; i1 < l; i1++) {
            int j1 = measureWidth(i1);
            if (j1 > ai[0]) {
                ai[0] = j1;
            }
        }

        int ai1[] = ai;
        int i2 = 0;
        int j2 = 0;
        short aword0[][] = new short[Config.grid.length][2];
        for (int k2 = 0; k2 < Config.pieceOrder.length; k2++) {
            int l2 = measureWidth(Config.pieceOrder[k2]);
            // A word joins the line while it fits with a 5-pixel gap and j is below 3. The
            // wrapping word restarts j at 1, so the first line holds at most two words and later
            // lines at most three. Only the first line starts 5 pixels in.
            if (l2 + i + 5 < Config.currentScreen.getWidth() && j < 3) {
                i += 5;
                j++;
            } else {
                i = 0;
                j2 += ai1[1];
                j = 1;
                k++;
            }
            aword0[k2][0] = (short) (Config.currentScreen.left + i);
            aword0[k2][1] = (short) (Config.currentScreen.top + j2);
            i += l2;
        }

        // spread the words of each line evenly and the lines vertically
        short word0 = aword0[0][1];
        int k1 = 0;
        // Extra gap per line: height 200, 4 lines and line height 20 give (50 - 20) * 3 / 4 = 22,
        // added as line number times 22.
        int l1 = (Config.currentScreen.getHeight() / k - ai1[1]) * 3 / 4;
        int i3 = 1;
        int j3 = 0;
        for (int k3 = 0; k3 < Config.pieceOrder.length; k3++) {
            if (aword0[k3][1] != word0) {
                // Free width is shared among the gaps. Width 240 and words of 50 and 70 with their
                // 5-pixel gaps leave 110, so 36 per gap, and the words move right by 36 and 72.
                int l3 = (Config.currentScreen.getWidth() - k1) / (j3 + 1);
                for (int i4 = 1; i4 <= j3; i4++) {
                    aword0[(k3 - (j3 - i4)) - 1][0] += i4 * l3;
                }

                word0 = aword0[k3][1];
                i3++;
                j3 = 0;
                k1 = 0;
            }
            k1 += measureWidth(Config.pieceOrder[k3]) + 5;
            j3++;
            if (l1 > 0)
                aword0[k3][1] += i3 * l1;
        }
        // The last line is spread here, since the loop spreads a line only when the next one
        // starts.
        int j4 = (Config.currentScreen.getWidth() - k1) / (j3 + 1);
        for (int k4 = 1; k4 <= j3; k4++) {
            aword0[(Config.pieceOrder.length - (j3 - k4)) - 1][0] += k4 * j4;
        }

        Config.wave = 0;
        Config.spawnCount = 0;
        return aword0;
    }

    /**
     * Builds a random permutation of 0..grid.length-1 in pieceOrder. Filling with -1 first keeps 0
     * from looking taken. The forward walk wraps to 0 and always ends, because while slot i is
     * open fewer than n values are taken.
     */
    public static void resetPieces() {
        Config.pieceOrder = new int[Config.grid.length];
        setAll(Config.pieceOrder);
        for (int i = 0; i < Config.pieceOrder.length; i++) {
            int candidate = 0;
            boolean taken = true;
            int attempts = 0;
            while (taken) {
                taken = false;
                // ten random tries, then walk forward to the next unused index
                if (attempts < 10) {
                    candidate = Rand.randomInRange(0, Config.grid.length - 1);
                    for (int k = 0; k < Config.pieceOrder.length; k++) {
                        if (candidate == Config.pieceOrder[k]) {
                            taken = true;
                            break;
                        }
                    }
                    attempts++;
                    continue;
                }
                candidate = candidate + 1 < Config.pieceOrder.length ? candidate + 1 : 0;
                for (int k = 0; k < Config.pieceOrder.length; k++) {
                    if (candidate == Config.pieceOrder[k]) {
                        taken = true;
                        break;
                    }
                }
            }
            Config.pieceOrder[i] = candidate;
        }
    }

    /**
     * Adds every word twice, first with image 53 and font 8, then with image 52 and font 2, each
     * on a background cut from the image. word0 is the running x within the current line, so
     * backgrounds continue across the image instead of restarting; it resets when the line's y
     * changes.
     */
    public static void shuffle(byte abyte0[][]) {
        try {
            int i = ResourceCache.images[52].getWidth();
            int j = ResourceCache.images[52].getHeight();
            for (int i1 = 0; i1 < 2; i1++) {
                short word0 = 0;
                int l = Config.currentScreen.top;
                for (int j1 = 0; j1 < Config.pieceOrder.length; j1++) {
                    if (Config.colorTable[j1][1] != l) {
                        word0 = 0;
                    }
                    l = Config.colorTable[j1][1];
                    short word1 = (short) measureWidth(Config.pieceOrder[j1]);
                    SpriteItem spriteitem2 = new SpriteItem(Config.colorTable[j1][0], Config.colorTable[j1][1], i1 > 0 ? 52 : 53, (byte) 0);
                    spriteitem2.setClip(word0, 0, word0 + word1 <= i ? word0 + word1 : i, j);
                    Widget widget = new Widget(Config.colorTable[j1][0], Config.colorTable[j1][1], word1, (short) BitmapFont.lineHeight(2), abyte0[Config.pieceOrder[j1]], i1 > 0 ? (byte) 2 : 8, (byte) 0, (byte) 0);
                    Board.add(spriteitem2);
                    // background wider than one image: continue it with a second piece
                    if ((word0 += word1) > i) {
                        SpriteItem spriteitem1 = spriteitem2;
                        int i2 = spriteitem2.clip.getWidth();
                        spriteitem2 = new SpriteItem((short) (Config.colorTable[j1][0] + i2), Config.colorTable[j1][1], i1 > 0 ? 52 : 53, (byte) 0);
                        word0 -= i;
                        spriteitem2.setClip(0, 0, word0, j);
                        Board.add(spriteitem2);
                    }
                    Board.add(widget);
                }
            }
            int k1 = abyte0.length;
            Config.fontId = 0;
            Config.entities = new Drawable[k1][3];
            k1 = 0;
            // Each row groups up to three board items starting at globalCount >> 1. A group ends at
            // the first item whose speed is not 3.
            for (int k = 0; k < Config.entities.length; k++) {
                for (int j2 = 0; j2 < 3; j2++) {
                    Drawable lj = Board.globalElements[(Board.globalCount >> 1) + k1++];
                    Config.entities[k][j2] = lj;
                    if (lj.speed != 3) {
                        break;
                    }
                }

            }

            // Rows are sorted by top, then left. pieceOrder is swapped along with them, so both
            // stay aligned by index.
            quickSortRows(0, Config.entities.length - 1);
            setRowHighlight(true);
            // scoreTable lists placed rows in order, and -1 marks an open position. speed counts
            // placed rows, and spawnCount is the x where the next row goes.
            Config.scoreTable = new int[abyte0.length];
            setAll(Config.scoreTable);
            Config.speed = 0;
            Config.spawnCount = 0;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static void cyclePiece(int i) {
        switch (i) {
            case 12:
                if (!containsValue(Config.scoreTable, Config.fontId)) {
                    setRowHighlight(false);
                }
                moveSelection(12);
                break;
            case 13:
                if (!containsValue(Config.scoreTable, Config.fontId)) {
                    setRowHighlight(false);
                }
                moveSelection(13);
                break;
        }
        GameController.windowManager.redraw();
    }

    /**
     * Partitions around the middle row's top. Rows with equal top are swapped only when the left
     * one lies further right.
     */
    private static void quickSortRows(int i, int j) {
        int k = i;
        int l = j;
        int i1 = Config.entities[(i + j) / 2][0].bounds.top;
        do {
            while (Config.entities[k][0].bounds.top < i1) {
                k++;
            }
            while (Config.entities[l][0].bounds.top > i1) {
                l--;
            }
            if (k <= l) {
                if (Config.entities[k][0].bounds.top != Config.entities[l][0].bounds.top || Config.entities[k][0].bounds.left > Config.entities[l][0].bounds.left) {
                    Drawable lj[] = Config.entities[k];
                    Config.entities[k] = Config.entities[l];
                    Config.entities[l] = lj;
                    int j1 = Config.pieceOrder[k];
                    Config.pieceOrder[k] = Config.pieceOrder[l];
                    Config.pieceOrder[l] = j1;
                }
                k++;
                l--;
            }
            if (k > l) {
                if (i < l) {
                    quickSortRows(i, l);
                }
                if (k < j)
                    quickSortRows(k, j);
                return;
            }
        } while (true);
    }

    /**
     * Command 60 places the selected row at the end of the answer line. Command 84 takes the last
     * placed row back to its layout position. These are the codes focusSprite assigns.
     */
    public static void showPiece(int command) {
        int i = 0;
        int j = 0;
        int k = Panes.indexOf(42);
        SpriteItem spriteitem = (SpriteItem) Board.child(k, 0);
        int l = 0;
        int i1 = 0;
        int j1 = 0;
        switch (command) {
            case 60:
                int l1 = 0;
                int i2 = Config.spawnCount;
                // Centres the piece in a 40-pixel band. The minus binds before >>, so with image
                // height 20 this is top + 10.
                int k2 = spriteitem.bounds.top + (40 - ResourceCache.images[51].getHeight() >> 1);
                Config.scoreTable[Config.speed] = Config.fontId;
                Drawable lj1;
                for (i1 = 0; i1 < 3; ) {
                    lj1 = Config.entities[Config.scoreTable[Config.speed]][i1];
                    if (lj1 == null)
                        break;
                    if (lj1.speed != 5) {
                        // A second background piece goes right after the first, offset by the
                        // previous piece's width. The widget starts at the row start.
                        lj1.moveTo(i2 + l1, k2);
                        SpriteItem spriteitem1 = (SpriteItem) lj1;
                        l1 = spriteitem1.clip.getWidth();
                        Config.spawnCount += l1;
                    } else {
                        lj1.moveTo(i2, k2);
                    }
                    i1++;
                }

                Config.speed++;
                scrollLayout();
                // moveSelection is skipped once every row is placed, because it searches for a row
                // not in scoreTable.
                if (Config.speed < Config.scoreTable.length) {
                    moveSelection(12);
                }
                break;

            case 84:
                Config.speed--;
                int i3 = 0;
                int j3 = Config.colorTable[Config.scoreTable[Config.speed]][0];
                int k3 = Config.colorTable[Config.scoreTable[Config.speed]][1];
                Drawable lj3;
                for (int k1 = 0; k1 < 3; ) {
                    lj3 = Config.entities[Config.scoreTable[Config.speed]][k1];
                    if (lj3 == null)
                        break;
                    if (lj3.speed != 5) {
                        lj3.moveTo(j3 + i3, k3);
                        SpriteItem spriteitem2 = (SpriteItem) lj3;
                        i3 = spriteitem2.clip.getWidth();
                        Config.spawnCount -= i3;
                    } else {
                        lj3.moveTo(j3, k3);
                    }
                    Board.remove(lj3);
                    k1++;
                }

                scrollLayout();
                setRowHighlight(false);
                Config.fontId = (short) Config.scoreTable[Config.speed];
                setRowHighlight(true);
                Config.scoreTable[Config.speed] = -1;
                break;
        }
        GameController.windowManager.redraw();
    }

    /**
     * Keeps the answer line's right end within 240 pixels; wave is the line's shift, zero or
     * negative. With spawnCount 260 all placed rows move 20 left and wave drops by 20. With wave
     * -30 and spawnCount 200 they move 30 back and wave returns to 0.
     */
    private static void scrollLayout() {
        int i = 240 - Config.spawnCount;
        int j = 0 - Config.wave;
        if (i > 0) {
            if (Config.wave < 0) {
                Config.wave = Config.wave + (j < i ? j : i);
                for (int k = 0; k < Config.speed; k++) {
                    Drawable lj;
                    for (int j1 = 0; j1 < 3; ) {
                        lj = Config.entities[Config.scoreTable[k]][j1];
                        if (lj == null)
                            break;
                        lj.move(j < i ? j : i, 0);
                        j1++;
                    }

                }

                Config.spawnCount += j < i ? j : i;
            }
            showArrows(Config.wave < 0, Config.speed < Config.scoreTable.length - 1, false, Config.speed < Config.scoreTable.length - 1);
        } else {
            Config.wave += i;
            for (int l = 0; l < Config.speed; l++) {
                Drawable lj1;
                for (int k1 = 0; k1 < 3; ) {
                    lj1 = Config.entities[Config.scoreTable[l]][k1];
                    if (lj1 == null)
                        break;
                    lj1.move(i, 0);
                    k1++;
                }

            }

            Config.spawnCount += i;
            showArrows(true, Config.speed < Config.scoreTable.length - 1, false, Config.speed < Config.scoreTable.length - 1);
        }
    }

    public static void setRowHighlight(boolean flag) {
        for (int i = 0; i < 3; i++) {
            if (Config.entities[Config.fontId][i] == null) {
                break;
            }
            if (Config.entities[Config.fontId][i].speed != 5) {
                ((SpriteItem) Config.entities[Config.fontId][i]).setFrame(!flag ? 52 : 51);
            }
            if (flag) {
                Board.remove(Config.entities[Config.fontId][i]);
            }
        }

    }

    /**
     * Steps the selection with wraparound, skipping placed rows. At least one row must be
     * unplaced, or the search does not end.
     */
    private static void moveSelection(int command) {
        switch (command) {
            case 12:
                Config.fontId = Config.fontId > 0 ? --Config.fontId : (short) (Config.entities.length - 1);
                for (; containsValue(Config.scoreTable, Config.fontId); Config.fontId = Config.fontId > 0 ? --Config.fontId : (short) (Config.entities.length - 1)) {
                }
                break;
            case 13:
                Config.fontId = Config.fontId < Config.entities.length - 1 ? ++Config.fontId : (short) 0;
                for (; containsValue(Config.scoreTable, Config.fontId); Config.fontId = Config.fontId < Config.entities.length - 1 ? ++Config.fontId : (short) 0) {
                }
                break;
        }
        setRowHighlight(true);
    }

    /**
     * Key 14 moves the line right by up to one line height until wave reaches 0. Key 15 moves it
     * left until its end is back at 240. With step 12 and wave -5, only 5 is used.
     */
    public static void moveTarget(int direction) {
        int step = BitmapFont.lineHeight(2);
        switch (direction) {
            case 14:
                if (Config.wave >= 0) {
                    return;
                }
                if (Config.wave + step > 0) {
                    step = -Config.wave;
                }
                Config.spawnCount += step;
                Config.wave += step;
                for (int k = 0; k < Config.speed; ++k) {
                    Drawable lj;
                    int j1 = 0;
                    while (j1 < 3) {
                        lj = Config.entities[Config.scoreTable[k]][j1];
                        if (lj == null) break;
                        lj.move(step, 0);
                        ++j1;
                    }
                }
                break;
            case 15:
                if (Config.spawnCount <= 240) {
                    return;
                }
                if (Config.spawnCount - step < 240) {
                    step = Config.spawnCount - 240;
                }
                Config.spawnCount -= step;
                Config.wave -= step;
                for (int l = 0; l < Config.speed; ++l) {
                    Drawable lj1;
                    int k1 = 0;
                    while (k1 < 3) {
                        lj1 = Config.entities[Config.scoreTable[l]][k1];
                        if (lj1 == null) break;
                        lj1.move(-step, 0);
                        ++k1;
                    }
                }
                break;

        }
        showArrows(Config.wave < 0, Config.speed < Config.scoreTable.length - 1, Config.spawnCount > 240, Config.speed < Config.scoreTable.length - 1);
        GameController.windowManager.redraw();
    }

    public static void updateTimer() {
        int i = Panes.indexOf(42);
        Widget widget = (Widget) Board.getWidget(i, (byte) 5, 0);
        widget.setText((Config.gravity + "").getBytes());
    }

    /**
     * Every position must be placed, since a -1 entry in scoreTable would index entities with -1.
     * Each placed row's widget text is compared byte by byte with grid at that position;
     * background pieces are skipped.
     */
    public static boolean isSolved() {
        for (int j = 0; j < Config.scoreTable.length; j++) {
            for (int i = 0; i < 3; ) {
                Drawable lj = Config.entities[Config.scoreTable[j]][i];
                if (lj == null)
                    break;
                if (lj.speed != 5) {
                    i++;
                    continue;
                }
                byte abyte0[] = ((Widget) lj).text;
                byte abyte1[] = Config.grid[j];
                boolean flag = abyte0.length - abyte1.length == 0;
                byte abyte2[] = abyte0;
                int k = abyte0.length;
                do {
                    if (!flag || --k < 0) {
                        break;
                    }
                    if (abyte2[k] != abyte1[k]) {
                        flag = false;
                    }
                } while (true);
                if (!flag) {
                    return false;
                }
                i++;
            }

        }

        return true;
    }

    public static byte[] mixBytes(byte[] abyte0) {
        byte abyte1[] = abyte0;
        for (int i = 0; i < 12; i++) {
            abyte1 = TextUtil.insert(abyte1, ResourceCache.getBytes(Config.rowBuffer[i]), (byte) 64, false);
        }

        return abyte1;
    }

    public static void nextIcon() {
        // (elapsedTicks * 3) << 1 is elapsedTicks * 6, so timeLeft 10 with 3 ticks gives 29.
        Config.phase = Config.timeLeft + ((Config.elapsedTicks * 3) << 1) + 1;
        Config.turn = Rand.randomInRange(0, 2);
    }

    /**
     * Fills bonusTable with distinct values from 145..150. Setting j to -1 restarts the scan at 0.
     * bonusTable must hold at most six entries, or the search never ends.
     */
    public static void initWheel() {
        setAll(Config.bonusTable);
        int i = Rand.randomInRange(145, 150);
        for (int j = 0; j < Config.bonusTable.length; j++) {
            if (i == Config.bonusTable[j]) {
                i = Rand.randomInRange(145, 150);
                j = -1;
                continue;
            }
            if (Config.bonusTable[j] == -1) {
                Config.bonusTable[j] = i;
                i = Rand.randomInRange(145, 150);
                j = -1;
            }
        }
    }

    /**
     * Maps 145..150 to 4..9 for Sound.play; any other value passes 0.
     */
    public static void showValue(int i) {
        int j = 0;
        switch (i) {
            case 145:
                j = 4;
                break;
            case 146:
                j = 5;
                break;
            case 147:
                j = 6;
                break;
            case 148:
                j = 7;
                break;
            case 149:
                j = 8;
                break;
            case 150:
                j = 9;
                break;
        }
        Sound.play(j, 1);
    }

    /**
     * Compares entry hitCount with the other two of the first three, cyclically, so hitCount must
     * be 0..2. Highest gives 5000, lowest 20000, otherwise 10000: [147, 145, 150] with hitCount 1
     * gives 20000.
     */
    public static int evaluateChoice() {
        int i = Config.hitCount < 2 ? Config.hitCount + 1 : 0;
        int j = i < 2 ? i + 1 : 0;
        if (Config.bonusTable[Config.hitCount] > Config.bonusTable[i] && Config.bonusTable[Config.hitCount] > Config.bonusTable[j]) {
            return 5000;
        }
        if (Config.bonusTable[Config.hitCount] < Config.bonusTable[i] && Config.bonusTable[Config.hitCount] < Config.bonusTable[j]) {
            return 20000;
        } else {
            return 10000;
        }
    }

    /**
     * With a free ring entry, the left key carries command 60 while the sprite is hidden and 84
     * while it is shown. With none, both states use the same keys.
     */
    public static void focusSprite(SpriteItem spriteitem) {
        if (!spriteitem.visible) {
            if (hasEmptySlot()) {
                GameController.windowManager.setSoftKeys(27, (byte) 60, 23, (byte) 61, true);
            } else {
                GameController.windowManager.setSoftKeys(17, (byte) 86, 29, (byte) 87, true);
            }
        } else {
            if (hasEmptySlot()) {
                GameController.windowManager.setSoftKeys(28, (byte) 84, 23, (byte) 61, true);
            } else {
                GameController.windowManager.setSoftKeys(17, (byte) 86, 29, (byte) 87, true);
            }
        }
    }

    public static void showScore(int i) {
        // Zero or a negative value only clears comboCount and leaves the digit sprites as they
        // are.
        if (i <= 0) {
            Config.comboCount = 0;
            return;
        }
        int j = Panes.indexOf(36);
        int k = i;
        for (int l = 0; l < 6; l++) {
            SpriteItem spriteitem = (SpriteItem) Board.getWidget(j, (byte) 3, l << 1);
            SpriteItem spriteitem1 = (SpriteItem) Board.getWidget(j, (byte) 3, (l << 1) + 1);
            // Each decimal digit uses two sprites, frame 2d for the first and 2d+1 for the second,
            // with the least significant digit in pair 0. For 305 the pairs show 5, 0, 3, 0, 0, 0.
            spriteitem.setImage(40, (short) (k % 10 << 1));
            spriteitem1.setImage(40, (short) ((k % 10 << 1) + 1));
            k /= 10;
        }

    }

    /**
     * Runs one frame of the round-end counter and returns true while more frames are needed. First
     * the gained points zoom open and shut. Then the thousands and higher digits roll like an
     * odometer. Then one frame redraws all six digits exactly, and the call after that stores the
     * result and returns false.
     */
    public static boolean countScore(int i) {
        int j = Panes.indexOf(36);
        int k = i;
        // Gained points: with comboCount 12000 and i 15500 this is 3500.
        int l = i - Config.comboCount;
        if (!Config.zoomFinished) {
            // grow or shrink the clip around the gained-points text
            Widget widget1 = (Widget) Board.getWidget(j, (byte) 5, 0);
            widget1.setText((l + "").getBytes());
            Rect pair = widget1.clipRect;
            int k1 = Config.zoomStep << 1;
            byte byte1 = Config.zoomStep;
            // Each frame widens the clip by twice zoomStep on each side and heightens it by
            // zoomStep on each side; a negative zoomStep shrinks it.
            pair.left -= k1;
            pair.right += k1;
            pair.top -= byte1;
            pair.bottom += byte1;
            int l1 = BitmapFont.measureText(widget1.text, widget1.font);
            int i2 = widget1.bounds.getWidth();
            int j2 = widget1.bounds.getHeight();
            // The clip is held between the centre and the text. With bounds width 100 and text
            // width 40, left stays within 30..50 and right within 50..70.
            if (widget1.clipRect.left < i2 - l1 >> 1) {
                widget1.clipRect.left = i2 - l1 >> 1;
            } else if (widget1.clipRect.left > i2 >> 1) {
                widget1.clipRect.left = i2 >> 1;
            }
            if (widget1.clipRect.top < 0) {
                widget1.clipRect.top = 0;
            } else if (widget1.clipRect.top > j2 >> 1) {
                widget1.clipRect.top = j2 >> 1;
            }
            if (widget1.clipRect.right > i2 + l1 >> 1) {
                widget1.clipRect.right = i2 + l1 >> 1;
            } else if (widget1.clipRect.right < i2 >> 1) {
                widget1.clipRect.right = i2 >> 1;
            }
            if (widget1.clipRect.bottom > j2) {
                widget1.clipRect.bottom = j2;
            } else if (widget1.clipRect.bottom < j2 >> 1) {
                widget1.clipRect.bottom = j2 >> 1;
            }
            // Fully open means as wide as the text and as high as the widget. The step is then
            // reversed and zoomDelay set to 4.
            if (widget1.clipRect.getWidth() == l1 && widget1.clipRect.getHeight() == widget1.bounds.getHeight()) {
                widget1.setClip(0, 0, widget1.bounds.getWidth(), widget1.bounds.getHeight());
                Config.zoomStep = (byte) -Config.zoomStep;
                Config.zoomDelay = 4;
            } else if (widget1.clipRect.getWidth() == 0 && widget1.clipRect.getHeight() == 0) {
                widget1.setClip(widget1.bounds.getWidth() >> 1, widget1.bounds.getHeight() >> 1, widget1.bounds.getWidth() >> 1, widget1.bounds.getHeight() >> 1);
                Config.zoomStep = (byte) -Config.zoomStep;
                Config.zoomFinished = true;
            } else {
                Config.zoomDelay = 0;
            }
            return true;
        }
        // Drops the lower three digits, so k becomes i / 1000. With i 15500 the targets are 5 for
        // pair 3 and 1 for pair 4.
        for (int i1 = 0; i1 < 3; i1++) {
            k /= 10;
        }
        // roll the thousands digits up until they reach the new value
        for (int j1 = 3; j1 < 6; j1++) {
            SpriteItem spriteitem = (SpriteItem) Board.getWidget(j, (byte) 3, j1 << 1);
            SpriteItem spriteitem2 = (SpriteItem) Board.getWidget(j, (byte) 3, 7);
            // Only pair 3 (sprites 6 and 7) is stepped, by one of its 20 frames per call. A sprite
            // that wraps to frame 0 carries one step into the next pair up, so higher pairs move
            // only through carries. The method returns after each step.
            if (spriteitem.spriteIndex < k % 10 << 1) {
                SpriteItem spriteitem1;
                spriteitem1 = (SpriteItem) Board.getWidget(j, (byte) 3, 6);
                spriteitem1.setImage(40, (short) (spriteitem1.spriteIndex + 1 < 20 ? spriteitem1.spriteIndex + 1 : 0));
                spriteitem2.setImage(40, (short) (spriteitem2.spriteIndex + 1 < 20 ? spriteitem2.spriteIndex + 1 : 0));
                int k2 = 3;
                // i must stay below 1000000 so that carries end within the six pairs.
                while (Math.min(spriteitem1.spriteIndex, spriteitem2.spriteIndex) == 0) {
                    spriteitem1 = (SpriteItem) Board.getWidget(j, (byte) 3, ++k2 << 1);
                    spriteitem1.setImage(40, (short) (spriteitem1.spriteIndex + 1 < 20 ? spriteitem1.spriteIndex + 1 : 0));
                    spriteitem2 = (SpriteItem) Board.getWidget(j, (byte) 3, (k2 << 1) + 1);
                    spriteitem2.setImage(40, (short) (spriteitem2.spriteIndex + 1 < 20 ? spriteitem2.spriteIndex + 1 : 0));
                }
                return true;
            }
            k /= 10;
        }

        // Digits below the thousands are never rolled. This extra frame writes all six from i
        // before the state is committed on the following call.
        if (retryPending) {
            retryPending = false;
            showScore(i);
            return true;
        } else {
            // Resetting zoomFinished and retryPending here lets the next round start with the zoom
            // phase again.
            Config.zoomFinished = false;
            Config.comboCount = i;
            Config.lineCount = l;
            retryPending = true;
            return false;
        }
    }

    public static void setAll(int[] numbers) {
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = -1;
        }

    }

    public static void resetArray(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = -1;
        }

    }

    private static boolean containsValue(int[] ai, int i) {
        for (int j = 0; j < ai.length; j++) {
            if (ai[j] == i) {
                return true;
            }
        }

        return false;
    }

    public static int pointsFor(int i) {
        int j = 0;
        // A first byte of 0..2 picks the bonus, which is larger on screen 38. Any other first byte
        // is returned unchanged.
        switch (j = ResourceCache.getBytes(i)[0]) {
            case 0:
                j = Panes.screen.currentScreen != 38 ? 500 : 1000;
                break;
            case 1:
                j = Panes.screen.currentScreen != 38 ? 1000 : 2000;
                break;
            case 2:
                j = Panes.screen.currentScreen != 38 ? 2000 : 5000;
                break;
        }
        return j;
    }

    /**
     * ringOffsets marks a free entry with -1. showDetails does nothing when none is free, and
     * hideDetails clears only the first entry equal to boardWidth.
     */
    public static boolean hasEmptySlot() {
        for (int i = 0; i < Config.ringOffsets.length; i++) {
            if (Config.ringOffsets[i] == -1) {
                return true;
            }
        }

        return false;
    }

    public static void showDetails() {
        for (int i = 0; i < Config.ringOffsets.length; i++) {
            if (Config.ringOffsets[i] == -1) {
                Config.ringOffsets[i] = Config.boardWidth;
                return;
            }
        }

    }

    public static void hideDetails() {
        for (int i = 0; i < Config.ringOffsets.length; i++) {
            if (Config.ringOffsets[i] == Config.boardWidth) {
                Config.ringOffsets[i] = -1;
                return;
            }
        }

    }

    public static void adjustScrollBar(Widget widget) {
        if (!Panes.isActive((byte) 16)) {
            Panes.createPaneOptions((byte) 16, false, false);
        }
        int j = Panes.indexOf(16);
        int i = BitmapFont.lineHeight(widget.font);
        Widget widget1 = widget;
        // Creates slot 16 if needed. The bar position is (limit - 1) * first visible line / last
        // possible first line, where scrollOffset is zero or negative. 20 lines, 5 visible, line
        // height 12, scrollOffset -60 and limit 11 give 10 * 5 / 15 = 3. Text that fits puts the
        // bar at its end.
        if (widget.charOffsets.length - 1 > widget.bounds.getHeight() / i) {
            int k = -widget.scrollOffset / i;
            Widget widget2 = widget;
            int l = 0;
            Widget widget3 = widget;
            if ((l = widget2.charOffsets.length - 1 - widget2.bounds.getHeight() / BitmapFont.lineHeight(widget2.font)) != 0) {
                Panes.setFrame(j, (Panes.limits[j] - 1) * k / l);
            }
        } else {
            Panes.setFrame(j, Panes.limits[j] - 1);
        }
    }

    public static void scrollText(Widget widget, boolean flag) {
        if (widget == null) {
            return;
        } else {
            showArrows(false, widget.scrolled, false, widget.scrollable);
            return;
        }
    }

    /**
     * Creates slot 1 if needed. first and third drive the two type-3 sprites; second and fourth
     * drive the items at indices 0 and 1.
     */
    public static void showArrows(boolean flag, boolean flag1, boolean flag2, boolean flag3) {
        if (!Panes.isActive((byte) 1)) {
            Panes.createPane((byte) 1);
        }
        Board.softKeys.first = flag;
        Board.softKeys.second = flag1;
        Board.softKeys.third = flag2;
        Board.softKeys.fourth = flag3;
        int i = Panes.indexOf(1);
        SpriteItem spriteitem = (SpriteItem) Board.getWidget(i, (byte) 3, 0);
        spriteitem.setVisible(flag);
        SpriteItem spriteitem2 = (SpriteItem) Board.getWidget(i, (byte) 3, 1);
        spriteitem2.setVisible(flag2);
        SpriteItem spriteitem1 = (SpriteItem) Board.child(i, 0);
        spriteitem1.setVisible(flag1);
        SpriteItem spriteitem3 = (SpriteItem) Board.child(i, 1);
        spriteitem3.setVisible(flag3);
    }

    public static void updateScrollArrows(int i, int j) {
        SpriteItem spriteitem = (SpriteItem) Board.child(i, 0);
        SpriteItem spriteitem1 = (SpriteItem) Board.child(i, 1);
        SpriteItem spriteitem2 = (SpriteItem) Board.child(i, 2);
        SpriteItem spriteitem3 = (SpriteItem) Board.child(i, 3);
        spriteitem.setFrame(393254);
        spriteitem1.setFrame(327718);
        spriteitem2.setFrame(458790);
        spriteitem3.setFrame(524326);
    }

    public static void scrollList(int i, boolean flag, boolean flag1, int j) {
        SpriteItem spriteitem = (SpriteItem) Board.child(i, 0);
        SpriteItem spriteitem1 = (SpriteItem) Board.child(i, 1);
        switch (j) {
            case 13:
                spriteitem.setVisible(flag);
                spriteitem1.setVisible(flag1);
                spriteitem1.setFrame(655398);
                break;

            case 45:
                spriteitem.setFrame(720934);
                spriteitem1.setFrame(786470);
                break;
            case 12:
                spriteitem.setVisible(flag);
                spriteitem.setFrame(589862);
                spriteitem1.setVisible(flag1);
                break;
            default:
                spriteitem.setVisible(flag);
                spriteitem1.setVisible(flag1);
                break;
        }
    }

    public static void animateArrows(int i, int j) {
        SpriteItem spriteitem = (SpriteItem) Board.child(i, 0);
        SpriteItem spriteitem1 = (SpriteItem) Board.child(i, 1);
        switch (j) {
            case 14:
                spriteitem.setFrame(852006);
                break;

            case 15:
                spriteitem1.setFrame(917542);
                break;
            case 45:
                spriteitem.setFrame(983078);
                spriteitem1.setFrame(1048614);
                break;
        }
    }

    /**
     * Any url property found sets maxLevel to 6. Property 11, or property 12 when 11 is absent,
     * sets maxLevel to 7 if any url was found, else 6. Missing properties leave null in links.
     */
    public static void onLoaded() {
        for (int i = 0; i < GameController.links.length; i++) {
            String s;
            if ((s = CMIDlet.theMIDlet.getAppProperty(ResourceCache.getString(188 + i))) != null) {
                Config.sprite++;
                Config.maxLevel = 6;
            }
            GameController.links[i] = s;
        }
        String s1;
        if ((s1 = CMIDlet.theMIDlet.getAppProperty(ResourceCache.getString(11))) != null) {
            Config.showHelp = true;
            if (Config.sprite > 0) {
                Config.maxLevel = 7;
            } else {
                Config.maxLevel = 6;
            }
            GameController.campaignUrl = s1;
        }
        String s2 = CMIDlet.theMIDlet.getAppProperty(ResourceCache.getString(12));
        if (s1 == null && s2 != null) {
            Config.showAbout = true;
            if (Config.sprite > 0) {
                Config.maxLevel = 7;
            } else {
                Config.maxLevel = 6;
            }
            GameController.promoUrl = s2;
        }
    }

    public static void prepareMainMenu() {
        // maxLevel 6 and 7 pick items 1 and 2; anything else picks 0.
        if (Config.maxLevel == 6) {
            Panes.createPaneFrame((byte) 8, 1);
        } else if (Config.maxLevel == 7) {
            Panes.createPaneFrame((byte) 8, 2);
        } else {
            Panes.createPaneFrame((byte) 8, 0);
        }
    }

    public static void setEntryFocus(int slotIndex, boolean enabled) {
        MultiTapTextField field = (MultiTapTextField) Board.getWidget(slotIndex, (byte) 6, 0);
        field.setActive(enabled);
    }
}
