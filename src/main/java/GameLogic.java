/**
 * Static game rules and screen updates. All state lives in Config and SaveData, and each method
 * reads or writes those fields directly.
 */
public final class GameLogic {
    /**
     * Tracks the last two calls of countScore. True means the exact redraw of all six digits is
     * still to come; false means the next call commits the result.
     */
    private static boolean retryPending = true;

    /**
     * Draws a value 0..29 not yet in usedQuestions and stores it in the first -1 entry. usedQuestions
     * must not already hold all 30 values, or the draw never ends. If no entry is -1, the value is
     * not stored and slotIndex stays -1.
     */
    public static void pickPairQuestion() {
        int available;
        // The draw repeats until it finds a value not in usedQuestions. The byte cast leaves 0..29
        // unchanged.
        for (available = Rand.randomInRange(0, 29); containsValue(Config.usedQuestions, available); available = (byte) Rand.randomInRange(0, 29)) {
        }
        int slotIndex = -1;
        int i = 0;
        do {
            if (i >= Config.usedQuestions.length) {
                break;
            }
            if (Config.usedQuestions[i] == -1) {
                Config.usedQuestions[i] = available;
                // slotIndex receives the drawn value, not the array position, and the text ids
                // below are built from that value.
                slotIndex = available;
                break;
            }
            i++;
        } while (true);
        // Tile indices are base + slotIndex * 7, then +1, +2, +2. currentPlayer 0 and slot 3 give 217,
        // 218, 220, 222.
        int offset = Config.currentPlayer == 0 ? 196 : 415;
        // When no entry was -1, slotIndex stays -1 and the first id becomes 189 or 408.
        Config.questionTextIds[0] = (offset + slotIndex * 7);
        Config.questionTextIds[1] = (Config.questionTextIds[0] + 1);
        Config.questionTextIds[2] = (Config.questionTextIds[1] + 2);
        Config.questionTextIds[3] = Config.questionTextIds[2] + 2;
    }

    public static void setStageQuestion() {
        // Same pattern as pickPairQuestion: ring value 2 and questionNumber 1 give 683, 684, 686, 688.
        Config.questionTextIds[0] = (634 + 21 * Config.stageChoices[Config.stageIndex] + (Config.questionNumber * 7));
        Config.questionTextIds[1] = (Config.questionTextIds[0] + 1);
        Config.questionTextIds[2] = (Config.questionTextIds[1] + 2);
        Config.questionTextIds[3] = Config.questionTextIds[2] + 2;
    }

    /**
     * currentPlayer 0 writes resultCodes[0] and any other currentPlayer writes resultCodes[1]. Layouts outside 0..2
     * change nothing.
     */
    public static void setPlayerVerdict(int layout) {
        switch (layout) {
            case 0:
                if (Config.currentPlayer == 0) {
                    Config.resultCodes[0] = 412;
                    Config.resultMessageId = 406;
                } else {
                    Config.resultCodes[1] = 631;
                    Config.resultMessageId = 625;
                }
                break;
            case 1:
                if (Config.currentPlayer == 0) {
                    Config.resultCodes[0] = 413;
                    Config.resultMessageId = 408;
                } else {
                    Config.resultCodes[1] = 632;
                    Config.resultMessageId = 627;
                }
                break;
            case 2:
                if (Config.currentPlayer == 0) {
                    Config.resultCodes[0] = 414;
                    Config.resultMessageId = 410;
                } else {
                    Config.resultCodes[1] = 633;
                    Config.resultMessageId = 629;
                }
                break;
        }
    }

    public static void updateMajorityChoice() {
        int option = 0;
        byte[] totals = new byte[3];
        for (option = 0; option < totals.length; option++) {
            // Totals both vote rows per option, and each total must stay within byte range. The
            // 47..49 codes set below match the ones pickTierCode stores.
            totals[option] = (byte) (Config.answerTallies[0][option] + Config.answerTallies[1][option]);
        }
        // The most picked option across both players decides, and argMaxRandomTie breaks ties.
        switch (option = argMaxRandomTie(totals)) {
            case 0:
                Config.resultMessageId = 46;
                Config.resultCodes[2] = 49;
                break;
            case 1:
                Config.resultMessageId = 45;
                Config.resultCodes[2] = 48;
                break;
            case 2:
                Config.resultMessageId = 44;
                Config.resultCodes[2] = 47;
                break;
        }
    }

    /**
     * Only options 0..2 count, in the row of the current player.
     */
    public static void recordAnswer(int option) {
        // updateMajorityChoice sums rows 0 and 1 only. A currentPlayer value used here outside
        // those rows is not counted.
        switch (option) {
            case 0:
                Config.answerTallies[Config.currentPlayer][0]++;
                break;
            case 1:
                Config.answerTallies[Config.currentPlayer][1]++;
                break;
            case 2:
                Config.answerTallies[Config.currentPlayer][2]++;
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
        // The loop starts at 0, so element 0 is compared with itself. That coin flip only uses up
        // a random number.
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
        // 24999 gives code 47, 25000 gives 48 and 50000 gives 49. The returned text id then
        // depends on altTextForm.
        if (Config.score < 25000) {
            Config.resultCodes[2] = 47;
            return Config.altTextForm ? 895 : 901;
        }
        if (Config.score < 50000) {
            Config.resultCodes[2] = 48;
            return Config.altTextForm ? 893 : 899;
        } else {
            Config.resultCodes[2] = 49;
            return Config.altTextForm ? 891 : 897;
        }
    }

    /**
     * true shows sprite 1 and activates widget 0, while hiding sprite 0 and deactivating widget 1;
     * false does the reverse.
     */
    public static void setPanelVisibility(boolean showFirst) {
        int slot = Panes.indexOf(20);
        SpriteItem firstSprite = (SpriteItem) Board.elementOfType(slot, (byte) 3, 0);
        Widget firstText = (Widget) Board.elementOfType(slot, (byte) 5, 0);
        SpriteItem secondSprite = (SpriteItem) Board.elementOfType(slot, (byte) 3, 1);
        Widget secondText = (Widget) Board.elementOfType(slot, (byte) 5, 1);
        firstSprite.setVisible(!showFirst);
        firstText.setActive(showFirst);
        secondSprite.setVisible(showFirst);
        secondText.setActive(!showFirst);
        // A single redraw follows all four changes, so the two panels never show half switched.
        GameController.windowManager.redraw();
    }

    public static int stageVerdictTextId() {
        int points = 0;
        if (Config.stagePoints < 15000) {
            // Reads the ring entry before stageIndex, so stageIndex must be at least 1. Lower
            // totals use later rows: row 2 below 15000, row 1 below 30000.
            points = Resources.verdictTextIds[2][Config.stageChoices[Config.stageIndex - 1]];
        } else if (Config.stagePoints < 30000) {
            points = Resources.verdictTextIds[1][Config.stageChoices[Config.stageIndex - 1]];
        } else {
            points = Resources.verdictTextIds[0][Config.stageChoices[Config.stageIndex - 1]];
        }
        return points;
    }

    public static int nextGameTextId() {
        int icon = -1;
        // Icon codes step by 4 per ring value, the odd one used with sound on. Ring values outside
        // 0..4 give -1.
        switch (Config.stageChoices[Config.stageIndex]) {
            case 0:
                icon = !Config.altTextForm ? 102 : 103;
                break;
            case 1:
                icon = !Config.altTextForm ? 106 : 107;
                break;
            case 2:
                icon = !Config.altTextForm ? 110 : 111;
                break;
            case 3:
                icon = !Config.altTextForm ? 114 : 115;
                break;
            case 4:
                icon = !Config.altTextForm ? 118 : 119;
                break;
        }
        return icon;
    }

    public static void setGameIntroSlide() {
        // Same layout as nextGameTextId, two higher. Ring values outside 0..4 leave slideTextId
        // unchanged.
        switch (Config.stageChoices[Config.stageIndex]) {
            case 0:
                Config.slideTextId = !Config.altTextForm ? 104 : 105;
                break;
            case 1:
                Config.slideTextId = !Config.altTextForm ? 108 : 109;
                break;
            case 2:
                Config.slideTextId = !Config.altTextForm ? 112 : 113;
                break;
            case 3:
                Config.slideTextId = !Config.altTextForm ? 116 : 117;
                break;
            case 4:
                Config.slideTextId = !Config.altTextForm ? 120 : 121;
                break;
        }
    }

    /**
     * Two text panels share the bar of slot 16. Key 12 at the top of the second panel switches
     * back to the first. Key 13 at the bottom of the first switches to the second with its scroll
     * reset. Otherwise the bar follows the active panel.
     */
    public static void scrollQuestion(int key) {
        int slot = Panes.indexOf(20);
        Widget firstText = (Widget) Board.elementOfType(slot, (byte) 5, 0);
        Widget secondText = (Widget) Board.elementOfType(slot, (byte) 5, 1);
        switch (key) {
            case 12:
                // Going back needs the second panel to be active and unable to scroll up. The bar
                // must also be at frame 0, or the panel must not scroll at all.
                if (!secondText.canScrollUp && secondText.active && ((Panes.positions[Panes.indexOf(16)] == 0) || !secondText.canScroll())) {
                    setPanelVisibility(true);
                    adjustScrollBar(firstText);
                    showArrows(true, false, true, true);
                    return;
                }
                if (!firstText.active) {
                    adjustScrollBar(secondText);
                    showArrows(true, true, true, secondText.canScrollDown);
                    return;
                } else {
                    adjustScrollBar(firstText);
                    showArrows(true, firstText.canScrollUp, true, true);
                    return;
                }
            case 13:
                // Going forward needs the first panel to be active and at its bottom, with the bar
                // on its last frame.
                if (!firstText.canScrollDown && firstText.active && (Panes.positions[Panes.indexOf(16)] == Panes.frameCounts[Panes.indexOf(16)] - 1)) {
                    setPanelVisibility(false);
                    // The hidden first panel is rewound, so it shows from the top when key 12
                    // switches back.
                    firstText.scrollOffset = 0;
                    if (!firstText.canScroll()) {
                        firstText.centerText();
                    }
                    // scrollOffset is written directly, so the repaint is requested by hand.
                    firstText.repaint((byte) 100);
                    adjustScrollBar(secondText);
                    showArrows(true, true, true, secondText.canScrollDown);
                    return;
                }
                if (!firstText.active) {
                    adjustScrollBar(secondText);
                    showArrows(true, true, true, secondText.canScrollDown);
                    return;
                } else {
                    adjustScrollBar(firstText);
                    showArrows(true, firstText.canScrollUp, true, true);
                    return;
                }
        }
    }

    /**
     * Puts the current entry at the top of the five-row history, pushes older rows down and drops
     * the fifth. Each name row is 14 bytes, with playerName in bytes 0..6 and secondPlayerName in 7..13, so
     * each part must be at most 7 bytes.
     */
    public static void addPairHistoryEntry() {
        byte[][] oldNames = SaveData.historyNames;
        int[] oldScores = SaveData.historyVerdicts;
        // Fresh arrays are built so the old table stays readable while rows are copied down.
        SaveData.historyNames = new byte[5][14];
        SaveData.historyVerdicts = new int[5];
        System.arraycopy(Config.playerName, 0, SaveData.historyNames[0], 0, Config.playerName.length);
        System.arraycopy(Config.secondPlayerName, 0, SaveData.historyNames[0], 7, Config.secondPlayerName.length);
        // Stores the 47..49 code last written to resultCodes[2] by pickTierCode or
        // updateMajorityChoice, rather than score.
        SaveData.historyVerdicts[0] = Config.resultCodes[2];
        int row = 0;
        do {
            // Copying stops at the first null old row, which leaves the rest of the new table
            // zero-filled.
            if (row >= 4 || oldNames[row] == null) {
                break;
            }
            // Row 4 of the old table is never copied, which drops the oldest entry.
            System.arraycopy(oldNames[row], 0, SaveData.historyNames[row + 1], 0, oldNames[row].length);
            SaveData.historyVerdicts[row + 1] = oldScores[row];
            row++;
        } while (true);
        SaveData.save();
    }

    /**
     * Inserts score into the five-entry stage table, which is kept in descending order, then
     * saves. Entries equal to the new score stay above it.
     */
    public static void insertStageScore() {
        // The old arrays are kept and fresh ones built, so the copy reads from oldLevels and oldNames while
        // writing the new tables.
        int[] oldLevels = SaveData.stageScores;
        byte oldNames[][] = SaveData.stageNames;
        SaveData.stageScores = new int[5];
        SaveData.stageNames = new byte[5][7];
        byte newRow = -1;
        // newRow ends as the row for the new score. If no stored score is lower, the loop runs out
        // with newRow at 4 and the new score replaces the last row.
        int row = 0;
        do {
            if (row >= SaveData.stageScores.length) {
                break;
            }
            newRow++;
            if (oldLevels[row] < Config.score) {
                // Records where the new entry shows on the three-row list page. Rows 0..2 give
                // tableTopRow equal to the row and tableSelectedRow 0. Row 4 gives tableTopRow 0 and
                // tableSelectedRow 0. Row 3 gives tableSelectedRow -1, which scrollScoreTablePage raises to 0. Both
                // stay unchanged when no lower score is found.
                Config.tableSelectedRow = newRow < 3 ? (byte) 0 : (byte) (newRow - 3 - 1);
                Config.tableTopRow = newRow < 3 ? newRow : (byte) 0;
                break;
            }
            SaveData.stageScores[row] = oldLevels[row];
            System.arraycopy(oldNames[row], 0, SaveData.stageNames[row], 0, oldNames[row].length);
            row++;
        } while (true);
        SaveData.stageScores[newRow] = Config.score;
        // Only playerName is stored as the name, and it must fit in 7 bytes.
        System.arraycopy(Config.playerName, 0, SaveData.stageNames[newRow], 0, Config.playerName.length);
        // Rows from newRow on move down one place, and the old row 4 is dropped.
        for (row = newRow; row < 4; row++) {
            SaveData.stageScores[row + 1] = oldLevels[row];
            System.arraycopy(oldNames[row], 0, SaveData.stageNames[row + 1], 0, oldNames[row].length);
        }
        SaveData.save();
    }

    /**
     * Same insertion as insertStageScore, applied to memoryScores when table is 1 and to dartsScores
     * for any other value.
     */
    public static void insertPracticeScore(byte table) {
        switch (table) {
            case 1:
                int oldIds[] = SaveData.memoryScores;
                byte oldIdNames[][] = SaveData.memoryNames;
                SaveData.memoryScores = new int[5];
                SaveData.memoryNames = new byte[5][7];
                byte newIdRow = -1;
                int idRow = 0;
                do {
                    if (idRow >= SaveData.memoryScores.length) {
                        break;
                    }
                    newIdRow++;
                    if (oldIds[idRow] < Config.score) {
                        Config.tableSelectedRow = newIdRow < 3 ? (byte) 0 : (byte) (newIdRow - 3 - 1);
                        Config.tableTopRow = newIdRow < 3 ? newIdRow : (byte) 0;
                        break;
                    }
                    SaveData.memoryScores[idRow] = oldIds[idRow];
                    System.arraycopy(oldIdNames[idRow], 0, SaveData.memoryNames[idRow], 0, oldIdNames[idRow].length);
                    idRow++;
                } while (true);
                SaveData.memoryScores[newIdRow] = Config.score;
                System.arraycopy(Config.playerName, 0, SaveData.memoryNames[newIdRow], 0, Config.playerName.length);
                for (idRow = newIdRow; idRow < 4; idRow++) {
                    SaveData.memoryScores[idRow + 1] = oldIds[idRow];
                    System.arraycopy(oldIdNames[idRow], 0, SaveData.memoryNames[idRow + 1], 0, oldIdNames[idRow].length);
                }
                break;
            default:
                int[] oldRanks = SaveData.dartsScores;
                byte[][] oldRankNames = SaveData.dartsNames;
                SaveData.dartsScores = new int[5];
                SaveData.dartsNames = new byte[5][7];
                byte newRankRow = -1;
                int rankRow = 0;
                do {
                    if (rankRow >= SaveData.dartsScores.length) {
                        break;
                    }
                    newRankRow++;
                    if (oldRanks[rankRow] < Config.score) {
                        Config.tableSelectedRow = newRankRow < 3 ? (byte) 0 : (byte) (newRankRow - 3 - 1);
                        Config.tableTopRow = newRankRow < 3 ? newRankRow : (byte) 0;
                        break;
                    }
                    SaveData.dartsScores[rankRow] = oldRanks[rankRow];
                    System.arraycopy(oldRankNames[rankRow], 0, SaveData.dartsNames[rankRow], 0, oldRankNames[rankRow].length);
                    rankRow++;
                } while (true);
                SaveData.dartsScores[newRankRow] = Config.score;
                System.arraycopy(Config.playerName, 0, SaveData.dartsNames[newRankRow], 0, Config.playerName.length);
                for (rankRow = newRankRow; rankRow < 4; rankRow++) {
                    SaveData.dartsScores[rankRow + 1] = oldRanks[rankRow];
                    System.arraycopy(oldRankNames[rankRow], 0, SaveData.dartsNames[rankRow + 1], 0, oldRankNames[rankRow].length);
                }
                break;
        }
        SaveData.save();
    }

    /**
     * Table codes here differ from insertPracticeScore: 1 clears the darts table and 2 the memory
     * table. The data is saved for any code, even one that clears nothing.
     */
    public static void clearScoreTable(byte table) {
        switch (table) {
            case 0:
                SaveData.stageScores = new int[5];
                SaveData.stageNames = new byte[5][7];
                break;
            case 1:
                SaveData.dartsScores = new int[5];
                SaveData.dartsNames = new byte[5][7];
                break;
            case 2:
                SaveData.memoryScores = new int[5];
                SaveData.memoryNames = new byte[5][7];
                break;
            case 3:
                SaveData.historyVerdicts = new int[5];
                SaveData.historyNames = new byte[5][14];
                break;
        }
        SaveData.save();
    }

    /**
     * Shows three history rows starting at tableTopRow. Key 12 moves up one row and key 13 down
     * one; tableTopRow stays in 0..2, so rows up to index 4 are read.
     */
    public static void scrollHistoryPage(int key) {
        Config.tableHasEntries = false;
        int slot = Panes.indexOf(49);
        Widget[][] rows = new Widget[3][2];
        int childIndex = 0;
        int row = 0;
        for (row = 0; row < rows.length; row++) {
            // Each row owns two consecutive widgets, at indices 2 * row and 2 * row + 1.
            childIndex = row << 1;
            rows[row][0] = (Widget) Board.child(slot, childIndex++);
            rows[row][1] = (Widget) Board.child(slot, childIndex);
        }
        switch (key) {
            case 12:
                // The pre-decrement and the assignment store the same value. Row 0 is the floor.
                Config.tableTopRow = Config.tableTopRow > 0 ? --Config.tableTopRow : 0;
                break;
            case 13:
                Config.tableTopRow = Config.tableTopRow < 2 ? ++Config.tableTopRow : 2;
                break;
        }
        for (row = 0; row < rows.length; row++) {
            byte[] rawFirst = new byte[7];
            byte[] rawSecond = new byte[7];
            byte entry[] = null;
            System.arraycopy(SaveData.historyNames[Config.tableTopRow + row], 0, rawFirst, 0, 7);
            System.arraycopy(SaveData.historyNames[Config.tableTopRow + row], 7, rawSecond, 0, 7);
            // String.trim drops zero bytes, so a row that was never written trims to empty.
            byte firstHalf[] = (new String(rawFirst)).trim().toUpperCase().getBytes();
            byte secondHalf[] = (new String(rawSecond)).trim().toUpperCase().getBytes();
            // A row is shown only when both name halves are non-empty. tableHasEntries becomes true if
            // any row has a first half.
            if (firstHalf.length > 0 && secondHalf.length > 0) {
                byte firstWithKey[] = TextUtil.concat(firstHalf, Resources.nameSeparator);
                entry = TextUtil.concat(firstWithKey, secondHalf);
            }
            rows[row][0].setText(firstHalf.length > 0 && secondHalf.length > 0 ? entry : "".getBytes());
            // The stored 47..49 code is looked up as a text resource for the verdict column.
            rows[row][1].setText(firstHalf.length > 0 && secondHalf.length > 0 ? TextUtil.selectVariant(ResourceCache.getBytes(SaveData.historyVerdicts[Config.tableTopRow + row]), (byte) 42, (byte) 47, (byte) 42, !Config.altTextForm) : "".getBytes());
            if (firstHalf.length > 0 && !Config.tableHasEntries) {
                Config.tableHasEntries = true;
            }
        }
        // Scales tableTopRow 0..2 onto the bar range: with a limit of 11 and tableTopRow 1 this
        // gives 5.
        Panes.setFrame(Panes.indexOf(16), (Panes.frameCounts[Panes.indexOf(16)] - 1) * Config.tableTopRow / 2);
        showArrows(false, Config.tableTopRow > 0, false, Config.tableTopRow < 2);
    }

    /**
     * Widgets at indices 0..8 form three rows of position number, name and value, the row markers
     * sit at 9..11 and the header at 12. tableTopRow is the first table row shown and tableSelectedRow
     * the highlighted row on the page. Moving past the top or bottom of the page shifts tableTopRow
     * instead. Any exception ends the refresh silently.
     */
    public static void scrollScoreTablePage(int key) {
        try {
            Config.tableHasEntries = false;
            int slot = Panes.indexOf(50);
            Widget[][] rows = new Widget[3][3];
            int childIndex = 0;
            for (int row = 0; row < rows.length; row++) {
                childIndex = row * 3;
                rows[row][0] = (Widget) Board.child(slot, childIndex++);
                rows[row][1] = (Widget) Board.child(slot, childIndex++);
                rows[row][2] = (Widget) Board.child(slot, childIndex++);
            }
            SpriteItem markers[] = new SpriteItem[3];
            for (int row = 0; row < markers.length; row++) {
                markers[row] = (SpriteItem) Board.child(slot, childIndex++);
            }
            Widget header = (Widget) Board.child(slot, childIndex);
            // insertStageScore and insertPracticeScore can leave -1 here.
            if (Config.tableSelectedRow < 0) {
                Config.tableSelectedRow = 0;
            }
            // The old row is unstyled before tableSelectedRow changes, and the new one is styled after.
            styleRow(rows[Config.tableSelectedRow], markers[Config.tableSelectedRow], false);
            switch (key) {
                case 12:
                    if (Config.tableSelectedRow == 0) {
                        // Up on the first page row scrolls the page instead. tableSelectedRow then
                        // stays at 0.
                        Config.tableTopRow = Config.tableTopRow > 0 ? --Config.tableTopRow : 0;
                    }
                    Config.tableSelectedRow = Config.tableSelectedRow > 0 ? --Config.tableSelectedRow : 0;
                    break;
                case 13:
                    // Down on the last page row scrolls the page instead. tableSelectedRow then
                    // stays at 2.
                    if (Config.tableSelectedRow == 2) {
                        Config.tableTopRow = Config.tableTopRow < 2 ? ++Config.tableTopRow : 2;
                    }
                    Config.tableSelectedRow = Config.tableSelectedRow < 2 ? ++Config.tableSelectedRow : 2;
                    break;
            }
            styleRow(rows[Config.tableSelectedRow], markers[Config.tableSelectedRow], true);
            // 0 shows the stage table, 1 darts and 2 memory. Any other value leaves the header and
            // rows unchanged but still updates the bar and arrows.
            switch (Config.scoreTableIndex) {
                default:
                    break;
                case 0:
                    header.setText(37);
                    for (int row = 0; row < rows.length; row++) {
                        byte name[] = (new String(SaveData.stageNames[Config.tableTopRow + row])).trim().toUpperCase().getBytes();
                        // Position numbers are 1-based: tableTopRow 2 shows 3, 4 and 5.
                        rows[row][0].setText((Config.tableTopRow + row + 1 + "").getBytes());
                        rows[row][1].setText(name.length > 0 ? name : "".getBytes());
                        rows[row][2].setText(name.length > 0 ? ("" + SaveData.stageScores[Config.tableTopRow + row]).getBytes() : "".getBytes());
                        if (name.length > 0 && !Config.tableHasEntries) {
                            Config.tableHasEntries = true;
                        }
                    }
                    break;
                case 1:
                    header.setText(179);
                    for (int row = 0; row < rows.length; row++) {
                        byte name[] = (new String(SaveData.dartsNames[Config.tableTopRow + row])).trim().toUpperCase().getBytes();
                        rows[row][0].setText((Config.tableTopRow + row + 1 + "").getBytes());
                        rows[row][1].setText(name.length > 0 ? name : "".getBytes());
                        rows[row][2].setText(name.length > 0 ? ("" + SaveData.dartsScores[Config.tableTopRow + row]).getBytes() : "".getBytes());
                        if (name.length > 0 && !Config.tableHasEntries) {
                            Config.tableHasEntries = true;
                        }
                    }
                    break;
                case 2:
                    header.setText(178);
                    for (int row = 0; row < rows.length; row++) {
                        byte name[] = (new String(SaveData.memoryNames[Config.tableTopRow + row])).trim().toUpperCase().getBytes();
                        rows[row][0].setText((Config.tableTopRow + row + 1 + "").getBytes());
                        rows[row][1].setText(name.length > 0 ? name : "".getBytes());
                        rows[row][2].setText(name.length > 0 ? ("" + SaveData.memoryScores[Config.tableTopRow + row]).getBytes() : "".getBytes());
                        if (name.length > 0 && !Config.tableHasEntries) {
                            Config.tableHasEntries = true;
                        }
                    }
                    break;
            }
            Panes.setFrame(Panes.indexOf(16), (Panes.frameCounts[Panes.indexOf(16)] - 1) * Config.tableTopRow / 2);
            // Up stays enabled unless the first row is highlighted on the first page. Down stays
            // enabled unless the last row is highlighted on the last page.
            showArrows(false, Config.tableTopRow != 0 || Config.tableSelectedRow != 0, false, Config.tableTopRow != 2 || Config.tableSelectedRow != 2);
        } catch (Exception exception) {
        }
    }

    private static void styleRow(Widget row[], SpriteItem marker, boolean selected) {
        marker.setFrame(selected ? 65551 : 65559);
        for (int j = 0; j < row.length; j++) {
            // Column 1 holds the name and uses fonts 6 and 1. The number columns use 2 and 8.
            row[j].setFont(j == 1 ? (byte) (selected ? 6 : 1) : (byte) (selected ? 2 : 8));
        }
    }

    /**
     * Sorts a vector into five codes. x > 0 and y >= 0 gives 0; x <= 0 and y > 0 gives 1; x < 0
     * and y <= 0 gives 2; x >= 0 and y < 0 gives 3; both zero gives 4. The sign test uses x * y,
     * so the product must fit in an int.
     */
    public static byte quadrantOf(int x, int y) {
        int product = x * y;
        // Worked cases: x 0 and y 5 give product 0 and code 1, and x -2 and y 0 give code 2.
        return (byte) (product > 0 ? x <= 0 ? 2 : 0 : product >= 0 ? x != 0 ? x > 0 ? 0 : 2 : y != 0 ? y > 0 ? 1 : 3 : 4 : x <= 0 ? 1 : 3);
    }

    /**
     * Codes 0 and 2 scale |y| / |x| by 10^7, and codes 1 and 3 scale |x| / |y|. A code from
     * quadrantOf for the same vector never has a zero divisor. Example: x 3, y 4 with code 0
     * gives 13333333.
     */
    private static int segmentNumber(byte code, int mapX, int mapY) {
        long ratio = 0L;
        byte bucket = 0;
        mapX = Math.abs(mapX);
        mapY = Math.abs(mapY);
        switch (code) {
            case 0:
            case 2:
                // The long constant makes the product 64-bit, so a large int coordinate times 10^7
                // does not overflow.
                ratio = mapY * 10000000L / mapX;
                bucket = bucketIndex(ratio);
                break;
            case 1:
            case 3:
                ratio = mapX * 10000000L / mapY;
                bucket = bucketIndex(ratio);
                break;
        }
        // sectorNumbers holds four equal sections, one per code 0..3, each indexed by bucket.
        int sectionLength = Resources.sectorNumbers.length >> 2;
        // bucket can equal sectorEdges.length, so each section holds one more entry than
        // sectorEdges.
        return Resources.sectorNumbers[sectionLength * code + bucket];
    }

    /**
     * Returns the index of the first limit above value, or sectorEdges.length when none is. Each
     * sectorNumbers section therefore needs one more entry than sectorEdges has, and the limits are
     * read as ascending.
     */
    private static byte bucketIndex(long value) {
        int i = 0;
        do {
            if (i >= Resources.sectorEdges.length) {
                break;
            }
            if (value < Resources.sectorEdges[i]) {
                return (byte) i;
            }
            i++;
        } while (true);
        return (byte) Resources.sectorEdges.length;
    }

    public static void scoreThrow(byte code, int x, int y) {
        int points = 0;
        int kind = 0;
        // Squared distance avoids a square root, so bullRadii, trebleRing and doubleRing hold
        // squared radii.
        kind = x * x + y * y;
        // Bands by squared distance: up to bullRadii[0] gives 50 and up to bullRadii[1] gives
        // 25. Inside the trebleRing band the points are 3 times the weight, and inside the
        // doubleRing band 2 times. Beyond doubleRing[1] there are no points, and anywhere else
        // the plain weight.
        kind = kind <= Resources.bullRadii[0] ? 50 : kind <= Resources.bullRadii[1] ? 25 : kind > Resources.trebleRing[0] && kind <= Resources.trebleRing[1] ? 3 : kind > Resources.doubleRing[0] && kind <= Resources.doubleRing[1] ? 2 : kind > Resources.doubleRing[1] ? 0 : 1;
        // kind is now the multiplier or a fixed score. The bull test comes first, so it wins over
        // any ring band.
        switch (kind) {
            case 3:
            case 2:
                points = kind * segmentNumber(code, x, y);
                break;
            case 50:
            case 25:
                points = kind;
                break;
            case 1:
                points = segmentNumber(code, x, y);
                break;
            case 0:
                points = 0;
                break;
        }
        if (Panes.screen.currentScreen == 19) {
            // A hit worth more than what remains is ignored entirely rather than clamped: 30 left
            // and 50 points still leaves 30.
            Config.soloPointsLeft = Config.soloPointsLeft - points > -1 ? Config.soloPointsLeft - points : Config.soloPointsLeft;
            if (Config.soloDartsLeft < 20) {
                // On screen 19 with soloDartsLeft below 20, each hit also costs 1000 bonus points.
                // This is skipped when it would go below zero.
                Config.score = Config.score - 1000 < 0 ? Config.score : Config.score - 1000;
            }
        } else if (Config.playerOneTurn) {
            Config.playerOnePointsLeft = Config.playerOnePointsLeft - points > -1 ? Config.playerOnePointsLeft - points : Config.playerOnePointsLeft;
        } else {
            Config.playerTwoPointsLeft = Config.playerTwoPointsLeft - points > -1 ? Config.playerTwoPointsLeft - points : Config.playerTwoPointsLeft;
        }
    }

    /**
     * Advances the flight one frame. For short distances dir serves as the frame count; long
     * distances accumulate dartStepX and dartStepY on each call. Positions are kept in 8.8 fixed point.
     */
    public static void advanceDartFlight(int slotId, int dir) {
        try {
            Panes.unlockOffset(slotId);
            if (Math.abs(Config.dartDistX) < Panes.frameCounts[slotId]) {
                if (Config.dartStepX != 0) {
                    // With dartStepX 4 and dir 8, (8 << 8) / 4 = 512, which is 2 pixels. The sign of
                    // dartDistX picks the direction.
                    Config.dartPosX = (dir << 8) / (Config.dartDistX < 0 ? -Config.dartStepX : Config.dartStepX);
                }
            } else {
                Config.dartPosX = Config.dartPosX + Config.dartStepX;
            }
            if (Math.abs(Config.dartDistY) < Panes.frameCounts[slotId]) {
                if (Config.dartStepY != 0) {
                    Config.dartPosY = (dir << 8) / (Config.dartDistY < 0 ? -Config.dartStepY : Config.dartStepY);
                }
            } else {
                Config.dartPosY = Config.dartPosY + Config.dartStepY;
            }
            // The position is capped at the target distance, and the short casts need offsets that
            // fit in 16 bits.
            int x = (short) (Math.abs(Config.dartPosX >> 8) > Math.abs(Config.dartDistX) ? Config.dartDistX : Config.dartPosX >> 8);
            int y = (short) (Math.abs(Config.dartPosY >> 8) > Math.abs(Config.dartDistY) ? Config.dartDistY : Config.dartPosY >> 8);
            Panes.setOffset(slotId, (short) x, (short) y);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Prepares a flight from x 120 on one of two lanes. Codes 0, 1 and 4 use slot 39 at ground
     * 141, and codes 2 and 3 use slot 40 at ground 231; the other lane's slot is reset. dir must
     * be 0..4, or no slot is chosen.
     */
    public static void startDartFlight(byte dir, int targetX, int targetY) {
        Config.dartPosX = 0;
        Config.dartStepX = 0;
        Config.dartPosY = 0;
        Config.dartStepY = 0;
        int slot = -1;
        int groundY = 0;
        switch (dir) {
            case 0:
            case 1:
            case 4:
                slot = Panes.indexOf(39);
                groundY = 141;
                Panes.setFrame(Panes.indexOf(40), 0);
                Panes.setHidden(Panes.indexOf(40), true);
                break;
            case 2:
            case 3:
                slot = Panes.indexOf(40);
                groundY = 231;
                Panes.setFrame(Panes.indexOf(39), 0);
                Panes.setHidden(Panes.indexOf(39), true);
                break;
        }
        Panes.setOffset(slot, (short) 120, (short) 0);
        Config.dartDistX = targetX - 120;
        if (Config.dartDistX != 0) {
            // For a distance shorter than the slot limit, dartStepX is frames per pixel; otherwise it
            // is pixels per frame in 8.8 fixed point, plus 1. Limit 20 with distance 5 gives 4,
            // and distance 50 gives 641.
            Config.dartStepX = (Math.abs(Config.dartDistX) < Panes.frameCounts[slot]) ? Panes.frameCounts[slot] / Math.abs(Config.dartDistX) : (Config.dartDistX << 8) / Panes.frameCounts[slot] + 1;
        }
        Config.dartDistY = targetY - groundY;
        if (Config.dartDistY != 0) {
            Config.dartStepY = (Math.abs(Config.dartDistY) < Panes.frameCounts[slot]) ? Panes.frameCounts[slot] / Math.abs(Config.dartDistY) : (Config.dartDistY << 8) / Panes.frameCounts[slot] + 1;
        }
        // The steps are computed from frameCounts before the frame is reset and the slot shown.
        Panes.setPaused(slot, false);
        Panes.setFrame(slot, 0);
        Panes.setHidden(slot, false);
    }

    public static int[] cursorPosition() {
        int position[] = new int[2];
        int slot = Panes.indexOf(38);
        SpriteItem vertCursor = (SpriteItem) Board.elementOfType(slot, (byte) 3, 2);
        SpriteItem horizCursor = (SpriteItem) Board.elementOfType(slot, (byte) 3, 3);
        // x comes from the centre of the horizontally moving cursor and y from the vertical one,
        // since each moves on one axis only.
        position[0] = horizCursor.bounds.left + (horizCursor.bounds.getWidth() >> 1);
        position[1] = vertCursor.bounds.top + (vertCursor.bounds.getHeight() >> 1);
        return position;
    }

    public static void useDart() {
        if (Panes.screen.currentScreen == 19) {
            Config.soloDartsLeft--;
        } else if (Config.playerOneTurn) {
            Config.playerOneDartsLeft--;
        } else {
            Config.playerTwoDartsLeft--;
        }
    }

    public static void showDartsLeft() {
        int slot = Panes.indexOf(38);
        SpriteItem indicator = (SpriteItem) Board.child(slot, 4);
        // Picks the counter the same way as useDart. The indicator frame cycles with the
        // count modulo 3 and is hidden at zero or below; the number itself is always written.
        byte count = (Panes.screen.currentScreen == 19) ? Config.soloDartsLeft : (Config.playerOneTurn) ? Config.playerOneDartsLeft : Config.playerTwoDartsLeft;
        if (count > 0) {
            indicator.setVisible(true);
            switch (count % 3) {
                case 0:
                    indicator.setFrame(65581);
                    break;
                case 1:
                    indicator.setFrame(196653);
                    break;
                case 2:
                    indicator.setFrame(131117);
                    break;
            }
        } else {
            indicator.setVisible(false);
        }
        Widget countText = (Widget) Board.elementOfType(Panes.indexOf(38), (byte) 5, 1);
        countText.setText((count + "").getBytes());
    }

    /**
     * Moves sprite 2 vertically by aimStepY within sprite 0's bounds. It snaps to the edge and
     * reverses the step when it leaves them.
     */
    public static void moveCursorY() {
        int slot = Panes.indexOf(38);
        SpriteItem track = (SpriteItem) Board.elementOfType(slot, (byte) 3, 0);
        SpriteItem cursor = (SpriteItem) Board.elementOfType(slot, (byte) 3, 2);
        // The cursor moves first and is snapped back in the same call, so an overshoot is never
        // drawn.
        cursor.move(0, Config.aimStepY);
        if (cursor.bounds.top < track.bounds.top) {
            cursor.moveTo(cursor.bounds.left, track.bounds.top);
            Config.aimStepY = -Config.aimStepY;
        } else if (cursor.bounds.bottom > track.bounds.bottom) {
            cursor.moveTo(cursor.bounds.left, track.bounds.bottom - cursor.bounds.getHeight());
            Config.aimStepY = -Config.aimStepY;
        }
    }

    /**
     * Moves sprite 3 horizontally by aimStepX within sprite 1's bounds, reversing the step at
     * either edge.
     */
    public static void moveCursorX() {
        int slot = Panes.indexOf(38);
        SpriteItem track = (SpriteItem) Board.elementOfType(slot, (byte) 3, 1);
        SpriteItem cursor = (SpriteItem) Board.elementOfType(slot, (byte) 3, 3);
        cursor.move(Config.aimStepX, 0);
        if (cursor.bounds.left < track.bounds.left) {
            cursor.moveTo(track.bounds.left, cursor.bounds.top);
            Config.aimStepX = -Config.aimStepX;
        } else if (cursor.bounds.right > track.bounds.right) {
            cursor.moveTo(track.bounds.right - cursor.bounds.getWidth(), cursor.bounds.top);
            Config.aimStepX = -Config.aimStepX;
        }
    }

    private static void stopAimTimers() {
        Timers.cancel(Config.aimTimerX);
        // Each timer cancel is paired with clearing the held bit of its event code.
        Events.remove(76);
        Timers.cancel(Config.aimTimerY);
        Events.remove(77);
        Board.refresh();
    }

    /**
     * Decides what follows a turn and returns the next state code. Every ending path sets inputLocked
     * and calls stopAimTimers first.
     */
    public static int endTurn() {
        if (Panes.screen.currentScreen == 19) {
            Config.inputLocked = true;
            stopAimTimers();
            if (Config.soloPointsLeft == 0) {
                return 59;
            }
            return 66;
        }
        if (Config.playerOneTurn) {
            if (Config.playerOnePointsLeft == 0) {
                Config.inputLocked = true;
                stopAimTimers();
                return 151;
            }
            // Player one still has points, so the turn goes to player two.
            Config.playerOneTurn = false;
            Config.inputLocked = false;
            // Player two's turn keeps the aim timers running and input unlocked.
            return 154;
        }
        if (Config.playerTwoPointsLeft == 0) {
            Config.inputLocked = true;
            stopAimTimers();
            return 152;
        }
        // Player two still has darts, so play switches back to player one.
        if (Config.playerTwoDartsLeft > 0) {
            Config.inputLocked = false;
            Config.playerOneTurn = true;
            Config.inputLocked = false;
            return 153;
        }
        Config.inputLocked = true;
        stopAimTimers();
        // playerOnePointsLeft below playerTwoPointsLeft returns 151; equal or greater returns 152.
        if (Config.playerOnePointsLeft < Config.playerTwoPointsLeft) {
            return 151;
        } else {
            return 152;
        }
    }

    public static void highlightTurnPlayer() {
        int slot = Panes.indexOf(38);
        Widget autoMark = (Widget) Board.elementOfType(slot, (byte) 5, 2);
        autoMark.setFont(Config.playerOneTurn ? (byte) 5 : 9);
        Widget manualMark = (Widget) Board.elementOfType(slot, (byte) 5, 3);
        manualMark.setFont(!Config.playerOneTurn ? (byte) 5 : 9);
    }

    /**
     * Cell groups of slot 41: group 0 is cell 0, group 1 cells 1..4, group 2 cells 5..8. Marked
     * images are 1, 3 and 5, and unhighlight restores 0, 2 and 4.
     */
    public static void highlight(byte group) {
        int slot = Panes.indexOf(41);
        switch (group) {
            case 0:
                SpriteItem firstCell = (SpriteItem) Board.child(slot, 0);
                firstCell.setImage(49, (short) 1);
                break;
            case 1:
                for (int j = 1; j < 5; j++) {
                    SpriteItem cell = (SpriteItem) Board.child(slot, j);
                    cell.setImage(49, (short) 3);
                }

                break;
            case 2:
                for (int k = 5; k < 9; k++) {
                    SpriteItem cell = (SpriteItem) Board.child(slot, k);
                    cell.setImage(49, (short) 5);
                }

                break;
        }
        GameController.symbolHighlighted = true;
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
        GameController.symbolHighlighted = false;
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

    public static void setKeypadLabels(int slot) {
        Widget widget = (Widget) Board.elementOfType(slot, (byte) 5, 0);
        // Widget order runs 5, 2, 4, 8, 6, 1, 7, 9, 3, not numeric order.
        widget.setText("5".getBytes());
        Widget widget1 = (Widget) Board.elementOfType(slot, (byte) 5, 1);
        widget1.setText("2".getBytes());
        Widget widget2 = (Widget) Board.elementOfType(slot, (byte) 5, 2);
        widget2.setText("4".getBytes());
        Widget widget3 = (Widget) Board.elementOfType(slot, (byte) 5, 3);
        widget3.setText("8".getBytes());
        Widget widget4 = (Widget) Board.elementOfType(slot, (byte) 5, 4);
        widget4.setText("6".getBytes());
        Widget widget5 = (Widget) Board.elementOfType(slot, (byte) 5, 5);
        widget5.setText("1".getBytes());
        Widget widget6 = (Widget) Board.elementOfType(slot, (byte) 5, 6);
        widget6.setText("7".getBytes());
        Widget widget7 = (Widget) Board.elementOfType(slot, (byte) 5, 7);
        widget7.setText("9".getBytes());
        Widget widget8 = (Widget) Board.elementOfType(slot, (byte) 5, 8);
        widget8.setText("3".getBytes());
    }

    public static void hideKeypadLabels() {
        int slot = Panes.indexOf(41);
        for (int j = 0; j < 9; j++) {
            Widget widget = (Widget) Board.elementOfType(slot, (byte) 5, j);
            widget.setVisible(false);
        }
    }

    /**
     * Splits at spaces that come more than two bytes after the previous split, so a one-byte word
     * joins the next piece. Each piece keeps its trailing space: "ab cd" gives splits -1, 2, 4 and
     * pieces "ab " and "cd". Empty input yields one empty piece.
     */
    public static byte[][] splitWords(byte[] bytes) {
        int count = 0;
        int[] splitBuffer;
        if (bytes.length < 2) {
            // At least two entries are needed, for the -1 start and the final end marker.
            splitBuffer = new int[2];
        } else {
            // Splits are at least three bytes apart. With the -1 start and the end marker they
            // never exceed bytes.length entries.
            splitBuffer = new int[bytes.length];
        }
        splitBuffer[count++] = -1;
        for (int j = 0; j < bytes.length; j++) {
            char c = BitmapFont.charAt(bytes, j);
            if (c == 32 && j - splitBuffer[count - 1] > 2) {
                splitBuffer[count++] = j;
            }
        }
        // The end marker is the last index, so the final piece runs to the last byte.
        splitBuffer[count++] = bytes.length - 1;
        int splits[] = new int[count];
        System.arraycopy(splitBuffer, 0, splits, 0, count);
        byte pieces[][] = new byte[splits.length - 1][];
        for (int k = 0; k < pieces.length; k++) {
            pieces[k] = new byte[splits[k + 1] - splits[k]];
            System.arraycopy(bytes, splits[k] + 1, pieces[k], 0, splits[k + 1] - splits[k]);
        }
        return pieces;
    }

    private static int measureWidth(int piece) {
        return BitmapFont.measureText(Config.puzzleWords[piece], 2);
    }

    /**
     * Returns an [x, y] for each position in tileWordIndex. The first pass fills lines left to right;
     * the second spreads the words of each line across the width and the lines down the height.
     */
    public static short[][] layoutWordPositions() {
        int x = 0;
        int wordsOnLine = 1;
        int lineCount = 1;
        int wordCount = Config.puzzleWords.length;
        int maxSize[] = new int[2];
        maxSize[0] = 0;
        // Every line is one image 52 high, so the line height does not depend on the font.
        maxSize[1] = ResourceCache.images[52].getHeight();
        for (int word = 0; word < wordCount; word++) {
            int width = measureWidth(word);
            if (width > maxSize[0]) {
                maxSize[0] = width;
            }
        }

        int y = 0;
        // positions is sized by puzzleWords but walked by tileWordIndex. shuffleWordOrder makes
        // both lengths equal.
        short positions[][] = new short[Config.puzzleWords.length][2];
        for (int index = 0; index < Config.tileWordIndex.length; index++) {
            int width = measureWidth(Config.tileWordIndex[index]);
            // A word joins the line while it fits with a 5-pixel gap and wordsOnLine is below 3. The
            // wrapping word restarts wordsOnLine at 1, so the first line holds at most two words and later
            // lines at most three. Only the first line starts 5 pixels in.
            if (width + x + 5 < Config.wordArea.getWidth() && wordsOnLine < 3) {
                x += 5;
                wordsOnLine++;
            } else {
                x = 0;
                y += maxSize[1];
                wordsOnLine = 1;
                lineCount++;
            }
            positions[index][0] = (short) (Config.wordArea.left + x);
            positions[index][1] = (short) (Config.wordArea.top + y);
            x += width;
        }

        // spread the words of each line evenly and the lines vertically
        short lineY = positions[0][1];
        int lineWidth = 0;
        // Extra gap per line: height 200, 4 lines and line height 20 give (50 - 20) * 3 / 4 = 22,
        // added as line number times 22.
        int extraGap = (Config.wordArea.getHeight() / lineCount - maxSize[1]) * 3 / 4;
        int line = 1;
        int lineWords = 0;
        for (int index = 0; index < Config.tileWordIndex.length; index++) {
            if (positions[index][1] != lineY) {
                // Free width is shared among the gaps. Width 240 and words of 50 and 70 with their
                // 5-pixel gaps leave 110, so 36 per gap, and the words move right by 36 and 72.
                int gap = (Config.wordArea.getWidth() - lineWidth) / (lineWords + 1);
                for (int word = 1; word <= lineWords; word++) {
                    // This is the index of the word'th word on the line just finished, counted
                    // back from index.
                    positions[(index - (lineWords - word)) - 1][0] += word * gap;
                }

                lineY = positions[index][1];
                line++;
                lineWords = 0;
                lineWidth = 0;
            }
            lineWidth += measureWidth(Config.tileWordIndex[index]) + 5;
            lineWords++;
            // line starts at 1, so even the first line moves down by extraGap. A zero or negative
            // gap never packs the lines tighter.
            if (extraGap > 0)
                positions[index][1] += line * extraGap;
        }
        // The last line is spread here, since the loop spreads a line only when the next one
        // starts.
        int gap = (Config.wordArea.getWidth() - lineWidth) / (lineWords + 1);
        for (int word = 1; word <= lineWords; word++) {
            positions[(Config.tileWordIndex.length - (lineWords - word)) - 1][0] += word * gap;
        }

        Config.answerScrollX = 0;
        Config.answerEndX = 0;
        return positions;
    }

    /**
     * Builds a random permutation of 0..puzzleWords.length-1 in tileWordIndex. Filling with -1 first keeps 0
     * from looking taken. The forward walk wraps to 0 and always ends, because while slot i is
     * open fewer than n values are taken.
     */
    public static void shuffleWordOrder() {
        Config.tileWordIndex = new int[Config.puzzleWords.length];
        setAll(Config.tileWordIndex);
        for (int i = 0; i < Config.tileWordIndex.length; i++) {
            int candidate = 0;
            boolean taken = true;
            int attempts = 0;
            while (taken) {
                taken = false;
                // ten random tries, then walk forward to the next unused index
                if (attempts < 10) {
                    candidate = Rand.randomInRange(0, Config.puzzleWords.length - 1);
                    for (int k = 0; k < Config.tileWordIndex.length; k++) {
                        if (candidate == Config.tileWordIndex[k]) {
                            taken = true;
                            break;
                        }
                    }
                    attempts++;
                    continue;
                }
                // The walk starts from the last random candidate and wraps past the end to 0.
                candidate = candidate + 1 < Config.tileWordIndex.length ? candidate + 1 : 0;
                for (int k = 0; k < Config.tileWordIndex.length; k++) {
                    if (candidate == Config.tileWordIndex[k]) {
                        taken = true;
                        break;
                    }
                }
            }
            Config.tileWordIndex[i] = candidate;
        }
    }

    /**
     * Adds every word twice, first with image 53 and font 8, then with image 52 and font 2, each
     * on a background cut from the image. lineX is the running x within the current line, so
     * backgrounds continue across the image instead of restarting; it resets when the line's y
     * changes.
     */
    public static void buildWordTiles(byte words[][]) {
        try {
            int imageWidth = ResourceCache.images[52].getWidth();
            int imageHeight = ResourceCache.images[52].getHeight();
            for (int pass = 0; pass < 2; pass++) {
                short lineX = 0;
                int lineY = Config.wordArea.top;
                for (int index = 0; index < Config.tileWordIndex.length; index++) {
                    if (Config.tileHomePositions[index][1] != lineY) {
                        lineX = 0;
                    }
                    lineY = Config.tileHomePositions[index][1];
                    short width = (short) measureWidth(Config.tileWordIndex[index]);
                    SpriteItem background = new SpriteItem(Config.tileHomePositions[index][0], Config.tileHomePositions[index][1], pass > 0 ? 52 : 53, (byte) 0);
                    // The clip is cut at the image's right edge. Any width left over goes to the
                    // second piece below.
                    background.setClip(lineX, 0, lineX + width <= imageWidth ? lineX + width : imageWidth, imageHeight);
                    Widget label = new Widget(Config.tileHomePositions[index][0], Config.tileHomePositions[index][1], width, (short) BitmapFont.lineHeight(2), words[Config.tileWordIndex[index]], pass > 0 ? (byte) 2 : 8, (byte) 0, (byte) 0);
                    Board.add(background);
                    // background wider than one image: continue it with a second piece
                    if ((lineX += width) > imageWidth) {
                        int firstWidth = background.clip.getWidth();
                        background = new SpriteItem((short) (Config.tileHomePositions[index][0] + firstWidth), Config.tileHomePositions[index][1], pass > 0 ? 52 : 53, (byte) 0);
                        lineX -= imageWidth;
                        background.setClip(0, 0, lineX, imageHeight);
                        Board.add(background);
                    }
                    Board.add(label);
                }
            }
            int count = words.length;
            Config.selectedTile = 0;
            Config.tileItems = new Drawable[count][3];
            count = 0;
            // Each row groups up to three board items starting at globalCount >> 1. A group ends at
            // the first item whose elementType is not 3.
            for (int k = 0; k < Config.tileItems.length; k++) {
                for (int part = 0; part < 3; part++) {
                    Drawable item = Board.globalElements[(Board.globalCount >> 1) + count++];
                    Config.tileItems[k][part] = item;
                    if (item.elementType != 3) {
                        break;
                    }
                }

            }

            // Rows are sorted by top, then left. tileWordIndex is swapped along with them, so both
            // stay aligned by index.
            quickSortRows(0, Config.tileItems.length - 1);
            // After sorting, row 0 is the top-left row, and it starts highlighted.
            setRowHighlight(true);
            // placedTiles lists placed rows in order, and -1 marks an open position. placedCount counts
            // placed rows, and answerEndX is the x where the next row goes.
            Config.placedTiles = new int[words.length];
            setAll(Config.placedTiles);
            Config.placedCount = 0;
            Config.answerEndX = 0;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static void stepTileSelection(int key) {
        switch (key) {
            case 12:
                // Placed rows keep their look. Only an unplaced selection loses its highlight
                // before moving.
                if (!containsValue(Config.placedTiles, Config.selectedTile)) {
                    setRowHighlight(false);
                }
                moveSelection(12);
                break;
            case 13:
                if (!containsValue(Config.placedTiles, Config.selectedTile)) {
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
    private static void quickSortRows(int first, int last) {
        int lo = first;
        int hi = last;
        int pivot = Config.tileItems[(first + last) / 2][0].bounds.top;
        do {
            while (Config.tileItems[lo][0].bounds.top < pivot) {
                lo++;
            }
            while (Config.tileItems[hi][0].bounds.top > pivot) {
                hi--;
            }
            if (lo <= hi) {
                if (Config.tileItems[lo][0].bounds.top != Config.tileItems[hi][0].bounds.top || Config.tileItems[lo][0].bounds.left > Config.tileItems[hi][0].bounds.left) {
                    Drawable swapRow[] = Config.tileItems[lo];
                    Config.tileItems[lo] = Config.tileItems[hi];
                    Config.tileItems[hi] = swapRow;
                    int swapPiece = Config.tileWordIndex[lo];
                    Config.tileWordIndex[lo] = Config.tileWordIndex[hi];
                    Config.tileWordIndex[hi] = swapPiece;
                }
                lo++;
                hi--;
            }
            if (lo > hi) {
                if (first < hi) {
                    quickSortRows(first, hi);
                }
                if (lo < last)
                    quickSortRows(lo, last);
                return;
            }
        } while (true);
    }

    /**
     * Command 60 places the selected row at the end of the answer line. Command 84 takes the last
     * placed row back to its layout position. These are the codes updateStageSoftKeys assigns.
     */
    public static void placeOrReturnTile(int command) {
        int slot = Panes.indexOf(42);
        SpriteItem band = (SpriteItem) Board.child(slot, 0);
        int part = 0;
        switch (command) {
            case 60:
                int placedWidth = 0;
                int lineX = Config.answerEndX;
                // Centres the piece in a 40-pixel band. The minus binds before >>, so with image
                // height 20 this is top + 10.
                int lineY = band.bounds.top + (40 - ResourceCache.images[51].getHeight() >> 1);
                Config.placedTiles[Config.placedCount] = Config.selectedTile;
                Drawable placed;
                for (part = 0; part < 3; ) {
                    placed = Config.tileItems[Config.placedTiles[Config.placedCount]][part];
                    if (placed == null)
                        break;
                    if (placed.elementType != 5) {
                        // A second background piece goes right after the first, offset by the
                        // previous piece's width. The widget starts at the row start.
                        placed.moveTo(lineX + placedWidth, lineY);
                        SpriteItem placedBackground = (SpriteItem) placed;
                        placedWidth = placedBackground.clip.getWidth();
                        // answerEndX grows by background widths only. The label adds nothing.
                        Config.answerEndX += placedWidth;
                    } else {
                        placed.moveTo(lineX, lineY);
                    }
                    part++;
                }

                Config.placedCount++;
                fitAnswerLine();
                // moveSelection is skipped once every row is placed, because it searches for a row
                // not in placedTiles.
                if (Config.placedCount < Config.placedTiles.length) {
                    moveSelection(12);
                }
                break;

            case 84:
                // placedCount must be at least 1 here, or placedTiles is read at -1.
                Config.placedCount--;
                int homeWidth = 0;
                int homeX = Config.tileHomePositions[Config.placedTiles[Config.placedCount]][0];
                int homeY = Config.tileHomePositions[Config.placedTiles[Config.placedCount]][1];
                Drawable returned;
                for (int homePart = 0; homePart < 3; ) {
                    returned = Config.tileItems[Config.placedTiles[Config.placedCount]][homePart];
                    if (returned == null)
                        break;
                    if (returned.elementType != 5) {
                        returned.moveTo(homeX + homeWidth, homeY);
                        SpriteItem returnedBackground = (SpriteItem) returned;
                        homeWidth = returnedBackground.clip.getWidth();
                        Config.answerEndX -= homeWidth;
                    } else {
                        returned.moveTo(homeX, homeY);
                    }
                    // Parts come to the front in order, so the label, the last part, ends on top.
                    Board.bringToFront(returned);
                    homePart++;
                }

                fitAnswerLine();
                setRowHighlight(false);
                Config.selectedTile = (short) Config.placedTiles[Config.placedCount];
                setRowHighlight(true);
                // The entry is cleared only after selectedTile has taken its row.
                Config.placedTiles[Config.placedCount] = -1;
                break;
        }
        GameController.windowManager.redraw();
    }

    /**
     * Keeps the answer line's right end within 240 pixels; answerScrollX is the line's shift, zero or
     * negative. With answerEndX 260 all placed rows move 20 left and answerScrollX drops by 20. With answerScrollX
     * -30 and answerEndX 200 they move 30 back and answerScrollX returns to 0.
     */
    private static void fitAnswerLine() {
        int room = 240 - Config.answerEndX;
        int shift = 0 - Config.answerScrollX;
        if (room > 0) {
            if (Config.answerScrollX < 0) {
                Config.answerScrollX = Config.answerScrollX + (shift < room ? shift : room);
                for (int k = 0; k < Config.placedCount; k++) {
                    Drawable item;
                    for (int part = 0; part < 3; ) {
                        item = Config.tileItems[Config.placedTiles[k]][part];
                        if (item == null)
                            break;
                        item.move(shift < room ? shift : room, 0);
                        part++;
                    }

                }

                Config.answerEndX += shift < room ? shift : room;
            }
            // The line's end fits inside 240 here, so the right arrow is off.
            showArrows(Config.answerScrollX < 0, Config.placedCount < Config.placedTiles.length - 1, false, Config.placedCount < Config.placedTiles.length - 1);
        } else {
            Config.answerScrollX += room;
            for (int l = 0; l < Config.placedCount; l++) {
                Drawable item;
                for (int part = 0; part < 3; ) {
                    item = Config.tileItems[Config.placedTiles[l]][part];
                    if (item == null)
                        break;
                    item.move(room, 0);
                    part++;
                }

            }

            Config.answerEndX += room;
            showArrows(true, Config.placedCount < Config.placedTiles.length - 1, false, Config.placedCount < Config.placedTiles.length - 1);
        }
    }

    public static void setRowHighlight(boolean highlighted) {
        for (int i = 0; i < 3; i++) {
            if (Config.tileItems[Config.selectedTile][i] == null) {
                break;
            }
            if (Config.tileItems[Config.selectedTile][i].elementType != 5) {
                ((SpriteItem) Config.tileItems[Config.selectedTile][i]).setFrame(!highlighted ? 52 : 51);
            }
            if (highlighted) {
                // Bringing each part forward in order keeps the label above its background.
                Board.bringToFront(Config.tileItems[Config.selectedTile][i]);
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
                Config.selectedTile = Config.selectedTile > 0 ? --Config.selectedTile : (short) (Config.tileItems.length - 1);
                for (; containsValue(Config.placedTiles, Config.selectedTile); Config.selectedTile = Config.selectedTile > 0 ? --Config.selectedTile : (short) (Config.tileItems.length - 1)) {
                }
                break;
            case 13:
                Config.selectedTile = Config.selectedTile < Config.tileItems.length - 1 ? ++Config.selectedTile : (short) 0;
                for (; containsValue(Config.placedTiles, Config.selectedTile); Config.selectedTile = Config.selectedTile < Config.tileItems.length - 1 ? ++Config.selectedTile : (short) 0) {
                }
                break;
        }
        setRowHighlight(true);
    }

    /**
     * Key 14 moves the line right by up to one line height until answerScrollX reaches 0. Key 15 moves it
     * left until its end is back at 240. With step 12 and answerScrollX -5, only 5 is used.
     */
    public static void scrollAnswerLine(int direction) {
        int step = BitmapFont.lineHeight(2);
        switch (direction) {
            case 14:
                if (Config.answerScrollX >= 0) {
                    return;
                }
                if (Config.answerScrollX + step > 0) {
                    step = -Config.answerScrollX;
                }
                Config.answerEndX += step;
                Config.answerScrollX += step;
                for (int k = 0; k < Config.placedCount; ++k) {
                    Drawable item;
                    int part = 0;
                    while (part < 3) {
                        item = Config.tileItems[Config.placedTiles[k]][part];
                        if (item == null) break;
                        item.move(step, 0);
                        ++part;
                    }
                }
                break;
            case 15:
                if (Config.answerEndX <= 240) {
                    return;
                }
                if (Config.answerEndX - step < 240) {
                    step = Config.answerEndX - 240;
                }
                Config.answerEndX -= step;
                Config.answerScrollX -= step;
                for (int l = 0; l < Config.placedCount; ++l) {
                    Drawable item;
                    int part = 0;
                    while (part < 3) {
                        item = Config.tileItems[Config.placedTiles[l]][part];
                        if (item == null) break;
                        item.move(-step, 0);
                        ++part;
                    }
                }
                break;

        }
        showArrows(Config.answerScrollX < 0, Config.placedCount < Config.placedTiles.length - 1, Config.answerEndX > 240, Config.placedCount < Config.placedTiles.length - 1);
        GameController.windowManager.redraw();
    }

    public static void updateTimer() {
        int slot = Panes.indexOf(42);
        Widget timerText = (Widget) Board.elementOfType(slot, (byte) 5, 0);
        timerText.setText((Config.puzzleSecondsLeft + "").getBytes());
    }

    /**
     * Every position must be placed, since a -1 entry in placedTiles would index tileItems with -1.
     * Each placed row's widget text is compared byte by byte with puzzleWords at that position;
     * background pieces are skipped.
     */
    public static boolean isSolved() {
        for (int position = 0; position < Config.placedTiles.length; position++) {
            for (int part = 0; part < 3; ) {
                Drawable item = Config.tileItems[Config.placedTiles[position]][part];
                if (item == null)
                    break;
                if (item.elementType != 5) {
                    part++;
                    continue;
                }
                byte shown[] = ((Widget) item).text;
                byte expected[] = Config.puzzleWords[position];
                // The lengths must match first. The bytes are then compared from the last one
                // down.
                boolean same = shown.length - expected.length == 0;
                int k = shown.length;
                do {
                    if (!same || --k < 0) {
                        break;
                    }
                    if (shown[k] != expected[k]) {
                        same = false;
                    }
                } while (true);
                if (!same) {
                    return false;
                }
                part++;
            }

        }

        return true;
    }

    public static byte[] fillStoryTemplate(byte[] text) {
        byte mixed[] = text;
        for (int i = 0; i < 12; i++) {
            // Each of the 12 chosen texts is inserted at marker byte 64 in turn, so chosenTextIds
            // must hold at least 12 ids.
            mixed = TextUtil.insert(mixed, ResourceCache.getBytes(Config.chosenTextIds[i]), (byte) 64, false);
        }

        return mixed;
    }

    public static void nextWordOptions() {
        // (iconsPlaced * 3) << 1 is iconsPlaced * 6, so storyTemplateId 10 with 3 ticks gives 29.
        Config.optionBaseTextId = Config.storyTemplateId + ((Config.iconsPlaced * 3) << 1) + 1;
        // iconOption is 0..2.
        Config.iconOption = Rand.randomInRange(0, 2);
    }

    /**
     * Fills wheelValues with distinct values from 145..150. Setting j to -1 restarts the scan at 0.
     * wheelValues must hold at most six entries, or the search never ends.
     */
    public static void initWheel() {
        setAll(Config.wheelValues);
        int value = Rand.randomInRange(145, 150);
        for (int j = 0; j < Config.wheelValues.length; j++) {
            if (value == Config.wheelValues[j]) {
                value = Rand.randomInRange(145, 150);
                j = -1;
                continue;
            }
            if (Config.wheelValues[j] == -1) {
                Config.wheelValues[j] = value;
                value = Rand.randomInRange(145, 150);
                j = -1;
            }
        }
    }

    /**
     * Maps 145..150 to 4..9 for Sound.play; any other value passes 0.
     */
    public static void playNote(int value) {
        int sound = 0;
        switch (value) {
            case 145:
                sound = 4;
                break;
            case 146:
                sound = 5;
                break;
            case 147:
                sound = 6;
                break;
            case 148:
                sound = 7;
                break;
            case 149:
                sound = 8;
                break;
            case 150:
                sound = 9;
                break;
        }
        Sound.play(sound, 1);
    }

    /**
     * Compares entry wheelIndex with the other two of the first three, cyclically, so wheelIndex must
     * be 0..2. Highest gives 5000, lowest 20000, otherwise 10000: [147, 145, 150] with wheelIndex 1
     * gives 20000.
     */
    public static int evaluateChoice() {
        int next = Config.wheelIndex < 2 ? Config.wheelIndex + 1 : 0;
        int afterNext = next < 2 ? next + 1 : 0;
        if (Config.wheelValues[Config.wheelIndex] > Config.wheelValues[next] && Config.wheelValues[Config.wheelIndex] > Config.wheelValues[afterNext]) {
            return 5000;
        }
        if (Config.wheelValues[Config.wheelIndex] < Config.wheelValues[next] && Config.wheelValues[Config.wheelIndex] < Config.wheelValues[afterNext]) {
            return 20000;
        } else {
            return 10000;
        }
    }

    /**
     * With a free ring entry, the left key carries command 60 while the sprite is hidden and 84
     * while it is shown. With none, both states use the same keys.
     */
    public static void updateStageSoftKeys(SpriteItem sprite) {
        if (!sprite.visible) {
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

    public static void showScore(int score) {
        // Zero or a negative value only clears baseScore and leaves the digit sprites as they
        // are.
        if (score <= 0) {
            Config.baseScore = 0;
            return;
        }
        int slot = Panes.indexOf(36);
        int remaining = score;
        // Six pairs show six digits. Any digit above the sixth is not shown.
        for (int pair = 0; pair < 6; pair++) {
            SpriteItem firstSprite = (SpriteItem) Board.elementOfType(slot, (byte) 3, pair << 1);
            SpriteItem secondSprite = (SpriteItem) Board.elementOfType(slot, (byte) 3, (pair << 1) + 1);
            // Each decimal digit uses two sprites, frame 2d for the first and 2d+1 for the second,
            // with the least significant digit in pair 0. For 305 the pairs show 5, 0, 3, 0, 0, 0.
            firstSprite.setImage(40, (short) (remaining % 10 << 1));
            secondSprite.setImage(40, (short) ((remaining % 10 << 1) + 1));
            remaining /= 10;
        }

    }

    /**
     * Runs one frame of the round-end counter and returns true while more frames are needed. First
     * the gained points zoom open and shut. Then the thousands and higher digits roll like an
     * odometer. Then one frame redraws all six digits exactly, and the call after that stores the
     * result and returns false.
     */
    public static boolean countScore(int score) {
        int slot = Panes.indexOf(36);
        int remaining = score;
        // Gained points: with baseScore 12000 and score 15500 this is 3500.
        int gained = score - Config.baseScore;
        if (!Config.zoomFinished) {
            // grow or shrink the clip around the gained-points text
            Widget gainedText = (Widget) Board.elementOfType(slot, (byte) 5, 0);
            gainedText.setText((gained + "").getBytes());
            Rect clip = gainedText.clipRect;
            // The horizontal step is twice the vertical one, so the clip opens twice as fast
            // across as up and down.
            int dx = Config.zoomStep << 1;
            byte dy = Config.zoomStep;
            // Each frame widens the clip by twice zoomStep on each side and heightens it by
            // zoomStep on each side; a negative zoomStep shrinks it.
            clip.left -= dx;
            clip.right += dx;
            clip.top -= dy;
            clip.bottom += dy;
            int textWidth = BitmapFont.measureText(gainedText.text, gainedText.font);
            int width = gainedText.bounds.getWidth();
            int height = gainedText.bounds.getHeight();
            // The clip is held between the centre and the text. With bounds width 100 and text
            // width 40, left stays within 30..50 and right within 50..70.
            if (gainedText.clipRect.left < width - textWidth >> 1) {
                gainedText.clipRect.left = width - textWidth >> 1;
            } else if (gainedText.clipRect.left > width >> 1) {
                gainedText.clipRect.left = width >> 1;
            }
            if (gainedText.clipRect.top < 0) {
                gainedText.clipRect.top = 0;
            } else if (gainedText.clipRect.top > height >> 1) {
                gainedText.clipRect.top = height >> 1;
            }
            if (gainedText.clipRect.right > width + textWidth >> 1) {
                gainedText.clipRect.right = width + textWidth >> 1;
            } else if (gainedText.clipRect.right < width >> 1) {
                gainedText.clipRect.right = width >> 1;
            }
            if (gainedText.clipRect.bottom > height) {
                gainedText.clipRect.bottom = height;
            } else if (gainedText.clipRect.bottom < height >> 1) {
                gainedText.clipRect.bottom = height >> 1;
            }
            // Fully open means as wide as the text and as high as the widget. The step is then
            // reversed and countDelayShift set to 4.
            if (gainedText.clipRect.getWidth() == textWidth && gainedText.clipRect.getHeight() == gainedText.bounds.getHeight()) {
                gainedText.setClip(0, 0, gainedText.bounds.getWidth(), gainedText.bounds.getHeight());
                Config.zoomStep = (byte) -Config.zoomStep;
                Config.countDelayShift = 4;
            } else if (gainedText.clipRect.getWidth() == 0 && gainedText.clipRect.getHeight() == 0) {
                // A collapsed clip is reset to a zero-size point at the centre of the widget.
                gainedText.setClip(gainedText.bounds.getWidth() >> 1, gainedText.bounds.getHeight() >> 1, gainedText.bounds.getWidth() >> 1, gainedText.bounds.getHeight() >> 1);
                Config.zoomStep = (byte) -Config.zoomStep;
                Config.zoomFinished = true;
            } else {
                Config.countDelayShift = 0;
            }
            return true;
        }
        // Drops the lower three digits, so remaining becomes score / 1000. With score 15500 the targets are 5 for
        // pair 3 and 1 for pair 4.
        for (int i = 0; i < 3; i++) {
            remaining /= 10;
        }
        // roll the thousands digits up until they reach the new value
        for (int pair = 3; pair < 6; pair++) {
            // Each pair's first sprite is compared with twice its target digit. Only a pair that
            // has not reached it triggers a step, so a pair already past its digit is left alone.
            SpriteItem pairSprite = (SpriteItem) Board.elementOfType(slot, (byte) 3, pair << 1);
            SpriteItem secondSprite = (SpriteItem) Board.elementOfType(slot, (byte) 3, 7);
            // Only pair 3 (sprites 6 and 7) is stepped, by one of its 20 frames per call. A sprite
            // that wraps to frame 0 carries one step into the next pair up, so higher pairs move
            // only through carries. The method returns after each step.
            if (pairSprite.spriteIndex < remaining % 10 << 1) {
                SpriteItem firstSprite;
                firstSprite = (SpriteItem) Board.elementOfType(slot, (byte) 3, 6);
                firstSprite.setImage(40, (short) (firstSprite.spriteIndex + 1 < 20 ? firstSprite.spriteIndex + 1 : 0));
                secondSprite.setImage(40, (short) (secondSprite.spriteIndex + 1 < 20 ? secondSprite.spriteIndex + 1 : 0));
                int carryPair = 3;
                // score must stay below 1000000 so that carries end within the six pairs.
                while (Math.min(firstSprite.spriteIndex, secondSprite.spriteIndex) == 0) {
                    firstSprite = (SpriteItem) Board.elementOfType(slot, (byte) 3, ++carryPair << 1);
                    firstSprite.setImage(40, (short) (firstSprite.spriteIndex + 1 < 20 ? firstSprite.spriteIndex + 1 : 0));
                    secondSprite = (SpriteItem) Board.elementOfType(slot, (byte) 3, (carryPair << 1) + 1);
                    secondSprite.setImage(40, (short) (secondSprite.spriteIndex + 1 < 20 ? secondSprite.spriteIndex + 1 : 0));
                }
                return true;
            }
            // The next pair up compares with the next decimal digit.
            remaining /= 10;
        }

        // Digits below the thousands are never rolled. This extra frame writes all six from score
        // before the state is committed on the following call.
        if (retryPending) {
            retryPending = false;
            showScore(score);
            return true;
        } else {
            // Resetting zoomFinished and retryPending here lets the next round start with the zoom
            // phase again.
            Config.zoomFinished = false;
            Config.baseScore = score;
            Config.lastGain = gained;
            retryPending = true;
            return false;
        }
    }

    public static void setAll(int[] numbers) {
        // -1 marks a free entry for containsValue, hasEmptySlot and the search loops.
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = -1;
        }

    }

    public static void resetArray(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = -1;
        }

    }

    private static boolean containsValue(int[] values, int value) {
        for (int j = 0; j < values.length; j++) {
            if (values[j] == value) {
                return true;
            }
        }

        return false;
    }

    public static int pointsFor(int resourceId) {
        // The first byte is signed, so a stored value of 128 or more comes back negative.
        int points = 0;
        // A first byte of 0..2 picks the bonus, which is larger on screen 38. Any other first byte
        // is returned unchanged.
        switch (points = ResourceCache.getBytes(resourceId)[0]) {
            case 0:
                points = Panes.screen.currentScreen != 38 ? 500 : 1000;
                break;
            case 1:
                points = Panes.screen.currentScreen != 38 ? 1000 : 2000;
                break;
            case 2:
                points = Panes.screen.currentScreen != 38 ? 2000 : 5000;
                break;
        }
        return points;
    }

    /**
     * stageChoices marks a free entry with -1. addStageChoice does nothing when none is free, and
     * removeStageChoice clears only the first entry equal to stageSelectIndex.
     */
    public static boolean hasEmptySlot() {
        for (int i = 0; i < Config.stageChoices.length; i++) {
            if (Config.stageChoices[i] == -1) {
                return true;
            }
        }

        return false;
    }

    public static void addStageChoice() {
        for (int i = 0; i < Config.stageChoices.length; i++) {
            if (Config.stageChoices[i] == -1) {
                Config.stageChoices[i] = Config.stageSelectIndex;
                return;
            }
        }

    }

    public static void removeStageChoice() {
        for (int i = 0; i < Config.stageChoices.length; i++) {
            if (Config.stageChoices[i] == Config.stageSelectIndex) {
                Config.stageChoices[i] = -1;
                return;
            }
        }

    }

    public static void adjustScrollBar(Widget widget) {
        if (!Panes.isActive((byte) 16)) {
            Panes.createPaneOptions((byte) 16, false, false);
        }
        int slot = Panes.indexOf(16);
        int lineHeight = BitmapFont.lineHeight(widget.font);
        // Creates slot 16 if needed. The bar position is (limit - 1) * first visible line / last
        // possible first line, where scrollOffset is zero or negative. 20 lines, 5 visible, line
        // height 12, scrollOffset -60 and limit 11 give 10 * 5 / 15 = 3. Text that fits puts the
        // bar at its end.
        if (widget.lineStarts.length - 1 > widget.bounds.getHeight() / lineHeight) {
            int firstLine = -widget.scrollOffset / lineHeight;
            int lastFirstLine = 0;
            if ((lastFirstLine = widget.lineStarts.length - 1 - widget.bounds.getHeight() / BitmapFont.lineHeight(widget.font)) != 0) {
                Panes.setFrame(slot, (Panes.frameCounts[slot] - 1) * firstLine / lastFirstLine);
            }
        } else {
            Panes.setFrame(slot, Panes.frameCounts[slot] - 1);
        }
    }

    public static void showTextArrows(Widget widget, boolean flag) {
        if (widget == null) {
            return;
        } else {
            showArrows(false, widget.canScrollUp, false, widget.canScrollDown);
            return;
        }
    }

    /**
     * Creates slot 1 if needed. first and third drive the two type-3 sprites; second and fourth
     * drive the items at indices 0 and 1.
     */
    public static void showArrows(boolean showLeft, boolean showUp, boolean showRight, boolean showDown) {
        if (!Panes.isActive((byte) 1)) {
            Panes.createPane((byte) 1);
        }
        Board.arrows.left = showLeft;
        Board.arrows.up = showUp;
        Board.arrows.right = showRight;
        Board.arrows.down = showDown;
        int slot = Panes.indexOf(1);
        SpriteItem leftArrow = (SpriteItem) Board.elementOfType(slot, (byte) 3, 0);
        leftArrow.setVisible(showLeft);
        SpriteItem rightArrow = (SpriteItem) Board.elementOfType(slot, (byte) 3, 1);
        rightArrow.setVisible(showRight);
        SpriteItem upArrow = (SpriteItem) Board.child(slot, 0);
        upArrow.setVisible(showUp);
        SpriteItem downArrow = (SpriteItem) Board.child(slot, 1);
        downArrow.setVisible(showDown);
    }

    public static void resetScrollBarArrows(int slot, int key) {
        SpriteItem spriteitem = (SpriteItem) Board.child(slot, 0);
        SpriteItem spriteitem1 = (SpriteItem) Board.child(slot, 1);
        SpriteItem spriteitem2 = (SpriteItem) Board.child(slot, 2);
        SpriteItem spriteitem3 = (SpriteItem) Board.child(slot, 3);
        spriteitem.setFrame(393254);
        spriteitem1.setFrame(327718);
        spriteitem2.setFrame(458790);
        spriteitem3.setFrame(524326);
    }

    public static void showListArrows(int slot, boolean showUp, boolean showDown, int key) {
        SpriteItem upArrow = (SpriteItem) Board.child(slot, 0);
        SpriteItem downArrow = (SpriteItem) Board.child(slot, 1);
        switch (key) {
            case 13:
                upArrow.setVisible(showUp);
                downArrow.setVisible(showDown);
                downArrow.setFrame(655398);
                break;

            case 45:
                upArrow.setFrame(720934);
                downArrow.setFrame(786470);
                break;
            case 12:
                upArrow.setVisible(showUp);
                upArrow.setFrame(589862);
                downArrow.setVisible(showDown);
                break;
            default:
                upArrow.setVisible(showUp);
                downArrow.setVisible(showDown);
                break;
        }
    }

    public static void animateArrows(int slot, int key) {
        SpriteItem firstArrow = (SpriteItem) Board.child(slot, 0);
        SpriteItem secondArrow = (SpriteItem) Board.child(slot, 1);
        switch (key) {
            case 14:
                firstArrow.setFrame(852006);
                break;

            case 15:
                secondArrow.setFrame(917542);
                break;
            case 45:
                firstArrow.setFrame(983078);
                secondArrow.setFrame(1048614);
                break;
        }
    }

    /**
     * Any url property found sets mainMenuSize to 6. Property 11, or property 12 when 11 is absent,
     * sets mainMenuSize to 7 if any url was found, else 6. Missing properties leave null in links.
     */
    public static void loadLinkProperties() {
        for (int i = 0; i < GameController.links.length; i++) {
            String url;
            if ((url = CMIDlet.theMIDlet.getAppProperty(ResourceCache.getString(188 + i))) != null) {
                // linkCount is not reset here, so a second call counts found properties again.
                Config.linkCount++;
                Config.mainMenuSize = 6;
            }
            GameController.links[i] = url;
        }
        String campaignUrl;
        if ((campaignUrl = CMIDlet.theMIDlet.getAppProperty(ResourceCache.getString(11))) != null) {
            Config.hasCampaignUrl = true;
            if (Config.linkCount > 0) {
                Config.mainMenuSize = 7;
            } else {
                Config.mainMenuSize = 6;
            }
            GameController.campaignUrl = campaignUrl;
        }
        String promoUrl = CMIDlet.theMIDlet.getAppProperty(ResourceCache.getString(12));
        // promoUrl is only used when property 11 is absent. It is read either way.
        if (campaignUrl == null && promoUrl != null) {
            Config.hasPromoUrl = true;
            if (Config.linkCount > 0) {
                Config.mainMenuSize = 7;
            } else {
                Config.mainMenuSize = 6;
            }
            GameController.promoUrl = promoUrl;
        }
    }

    public static void prepareMainMenu() {
        // mainMenuSize 6 and 7 pick items 1 and 2; anything else picks 0.
        if (Config.mainMenuSize == 6) {
            Panes.createPaneFrame((byte) 8, 1);
        } else if (Config.mainMenuSize == 7) {
            Panes.createPaneFrame((byte) 8, 2);
        } else {
            Panes.createPaneFrame((byte) 8, 0);
        }
    }

    public static void setEntryFocus(int slotIndex, boolean enabled) {
        MultiTapTextField field = (MultiTapTextField) Board.elementOfType(slotIndex, (byte) 6, 0);
        field.setActive(enabled);
    }
}
