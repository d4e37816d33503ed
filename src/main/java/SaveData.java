/*
 * Persists four five-entry tables of names and numbers in record 1 of a RecordStore. load opens
 * the store; if the store has no records, it adds one built by packRecord, and otherwise it parses
 * record 1 back into the public arrays. save packs the current arrays with the same packRecord and
 * overwrites record 1. Other code edits the arrays and then calls save, which needs record 1 to
 * exist already, so load must have run at least once before. Every exception inside both methods
 * is caught and ignored.
 */
import javax.microedition.rms.RecordStore;

// RecordStore persistence of a five-entry table
public final class SaveData {
    /**
     * Record 1 is exactly 255 bytes: historyNames 5×14, historyVerdicts 5×4, stageNames 5×7,
     * stageScores 5×4, dartsNames 5×7, dartsScores 5×4, memoryNames 5×7 and memoryScores 5×4, giving
     * 70+20+35+20+35+20+35+20 = 255. load and packRecord must keep this order and these widths.
     */
    private static RecordStore store;
    public static int[] historyVerdicts = new int[5];
    public static byte[][] historyNames = new byte[5][14];
    public static int[] stageScores = new int[5];
    public static byte[][] stageNames = new byte[5][7];
    public static int[] dartsScores = new int[5];
    public static byte[][] dartsNames = new byte[5][7];
    public static int[] memoryScores = new int[5];
    public static byte[][] memoryNames = new byte[5][7];

    /**
     * On an empty store this adds the first record, which gets id 1, the id that save and this
     * parse both use.
     */
    static void load() {
        try {
            store = RecordStore.openRecordStore("AMAPullingPower", true);
            if (store.getNumRecords() < 1) {
                // On a fresh store the record is packed from the initial arrays, so the names come
                // from zero-filled byte arrays and every score is 0.
                byte[] data = new byte[255];
                packRecord(data);
                store.addRecord(data, 0, 255);
            } else {
                try {
                    // These arrays are replaced before reading. If parsing throws partway, entries
                    // not yet read stay zero or empty. memoryNames and memoryScores are not reallocated; they
                    // are overwritten in place.
                    historyNames = new byte[5][14];
                    historyVerdicts = new int[5];
                    stageNames = new byte[5][7];
                    stageScores = new int[5];
                    dartsNames = new byte[5][7];
                    dartsScores = new int[5];
                    byte[] record = store.getRecord(1);
                    int pos = 0;

                    for (int i = 0; i < 5; i++) {
                        // Each name is decoded and re-encoded with the platform default encoding
                        // and keeps its trailing padding spaces.
                        String str = new String(record, pos, 14);
                        historyNames[i] = str.getBytes();
                        pos += 14;
                    }

                    for (int i = 0; i < 5; i++) {
                        // Java evaluates the operands left to right, so the four pos++ read
                        // consecutive bytes, joined most significant first. Masking with 0xFF
                        // stops sign extension, so the bytes 0, 0, 1, 44 give 300.
                        historyVerdicts[i] = ((record[pos++] & 0xFF) << 24) + ((record[pos++] & 0xFF) << 16) +
                                ((record[pos++] & 0xFF) << 8) + ((record[pos++] & 0xFF));
                    }

                    for (int i = 0; i < 5; i++) {
                        String str = new String(record, pos, 7);
                        stageNames[i] = str.getBytes();
                        pos += 7;
                    }

                    for (int i = 0; i < 5; i++) {
                        stageScores[i] = ((record[pos++] & 0xFF) << 24) + ((record[pos++] & 0xFF) << 16) +
                                ((record[pos++] & 0xFF) << 8) + (record[pos++] & 0xFF);
                    }

                    for (int i = 0; i < 5; i++) {
                        String str = new String(record, pos, 7);
                        dartsNames[i] = str.getBytes();
                        pos += 7;
                    }

                    for (int i = 0; i < 5; i++) {
                        dartsScores[i] = ((record[pos++] & 0xFF) << 24) + ((record[pos++] & 0xFF) << 16) +
                                ((record[pos++] & 0xFF) << 8) + (record[pos++] & 0xFF);
                    }

                    // Read ID name strings
                    for (int i = 0; i < 5; i++) {
                        String str = new String(record, pos, 7);
                        memoryNames[i] = str.getBytes();
                        pos += 7;
                    }

                    // Read IDs
                    for (int i = 0; i < 5; i++) {
                        memoryScores[i] = ((record[pos++] & 0xFF) << 24) + ((record[pos++] & 0xFF) << 16) +
                                ((record[pos++] & 0xFF) << 8) + (record[pos++] & 0xFF);
                    }
                } catch (Exception e) {
                }
            }

            // Reached after a completed parse or after a parse error was swallowed; store keeps
            // the closed reference.
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Overwrites record 1 in place. If the store has no record 1, setRecord throws, the exception
     * is swallowed, and nothing is saved.
     */
    static void save() {
        try {
            byte[] data = new byte[255];
            packRecord(data);
            store = RecordStore.openRecordStore("AMAPullingPower", true);
            store.setRecord(1, data, 0, 255);
        } catch (Exception e) {
        } finally {
            // Runs even when opening or writing fails. If store does not then hold an open store,
            // closeRecordStore throws and that exception is swallowed too.
            try {
                store.closeRecordStore();
                Thread.sleep(100L);
                // store is cleared after each save, unlike after load.
                store = null;
                System.out.flush();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes the layout described on store into record, which must hold at least 255 bytes; pos
     * ends at 255.
     */
    private static void packRecord(byte[] record) {
        int pos = 0;

        for (int i = 0; i < 5; i++) {
            byte[] name = historyNames[i];

            for (int j = 0; j < 14; j++) {
                // Names shorter than the field are padded with spaces (byte 32), and longer ones
                // are cut at the field width, so every field is exactly 14 or 7 bytes.
                if (j >= name.length) {
                    record[pos++] = 32;
                } else {
                    record[pos++] = name[j];
                }
            }
        }

        for (int i = 0; i < 5; i++) {
            // Each number is written as four bytes, most significant first, the order load reads
            // them back in. For example, 300 becomes 0, 0, 1, 44.
            record[pos++] = (byte) (historyVerdicts[i] >> 24);
            record[pos++] = (byte) (historyVerdicts[i] >> 16);
            record[pos++] = (byte) (historyVerdicts[i] >> 8);
            record[pos++] = (byte) historyVerdicts[i];
        }

        for (int i = 0; i < 5; i++) {
            byte[] name = stageNames[i];

            for (int j = 0; j < 7; j++) {
                if (j >= name.length) {
                    record[pos++] = 32;
                } else {
                    record[pos++] = name[j];
                }
            }
        }

        for (int i = 0; i < 5; i++) {
            record[pos++] = (byte) (stageScores[i] >> 24);
            record[pos++] = (byte) (stageScores[i] >> 16);
            record[pos++] = (byte) (stageScores[i] >> 8);
            record[pos++] = (byte) stageScores[i];
        }

        for (int i = 0; i < 5; i++) {
            byte[] name = dartsNames[i];

            for (int j = 0; j < 7; j++) {
                if (j >= name.length) {
                    record[pos++] = 32;
                } else {
                    record[pos++] = name[j];
                }
            }
        }

        for (int i = 0; i < 5; i++) {
            record[pos++] = (byte) (dartsScores[i] >> 24);
            record[pos++] = (byte) (dartsScores[i] >> 16);
            record[pos++] = (byte) (dartsScores[i] >> 8);
            record[pos++] = (byte) dartsScores[i];
        }

        // Write ID name strings
        for (int i = 0; i < 5; i++) {
            byte[] name = memoryNames[i];

            for (int j = 0; j < 7; j++) {
                if (j >= name.length) {
                    record[pos++] = 32;
                } else {
                    record[pos++] = name[j];
                }
            }
        }

        // Write IDs
        for (int i = 0; i < 5; i++) {
            record[pos++] = (byte) (memoryScores[i] >> 24);
            record[pos++] = (byte) (memoryScores[i] >> 16);
            record[pos++] = (byte) (memoryScores[i] >> 8);
            record[pos++] = (byte) memoryScores[i];
        }
    }
}
