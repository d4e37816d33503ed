import javax.microedition.rms.RecordStore;

// RecordStore persistence of a five-entry table
public final class SaveData {
    /**
     * Record 1 is exactly 255 bytes: names 5×14, scores 5×4, levelNames 5×7, levels 5×4, rankNames
     * 5×7, ranks 5×4, idNames 5×7 and ids 5×4, giving 70+20+35+20+35+20+35+20 = 255. load and
     * packRecord must keep this order and these widths.
     */
    private static RecordStore store;
    public static int[] scores = new int[5];
    public static byte[][] names = new byte[5][14];
    public static int[] levels = new int[5];
    public static byte[][] levelNames = new byte[5][7];
    public static int[] ranks = new int[5];
    public static byte[][] rankNames = new byte[5][7];
    public static int[] ids = new int[5];
    public static byte[][] idNames = new byte[5][7];

    static void load() {
        try {
            store = RecordStore.openRecordStore("AMAPullingPower", true);
            // In a new store the first added record gets ID 1, which is the ID that load reads and
            // save overwrites.
            if (store.getNumRecords() < 1) {
                byte[] data = new byte[255];
                packRecord(data);
                store.addRecord(data, 0, 255);
            } else {
                try {
                    // These arrays are replaced before reading. If parsing throws partway, entries
                    // not yet read stay zero or empty. idNames and ids are not reallocated; they
                    // are overwritten in place.
                    names = new byte[5][14];
                    scores = new int[5];
                    levelNames = new byte[5][7];
                    levels = new int[5];
                    rankNames = new byte[5][7];
                    ranks = new int[5];
                    byte[] record = store.getRecord(1);
                    int pos = 0;

                    for (int i = 0; i < 5; i++) {
                        // Names come back with their space padding, since packRecord pads each one
                        // to 14 bytes.
                        String str = new String(record, pos, 14);
                        names[i] = str.getBytes();
                        pos += 14;
                    }

                    for (int i = 0; i < 5; i++) {
                        // Big-endian. The & 0xFF stops sign extension; for example, bytes 00 00 01
                        // 2C give 300.
                        scores[i] = ((record[pos++] & 0xFF) << 24) + ((record[pos++] & 0xFF) << 16) +
                                ((record[pos++] & 0xFF) << 8) + ((record[pos++] & 0xFF));
                    }

                    for (int i = 0; i < 5; i++) {
                        String str = new String(record, pos, 7);
                        levelNames[i] = str.getBytes();
                        pos += 7;
                    }

                    for (int i = 0; i < 5; i++) {
                        levels[i] = ((record[pos++] & 0xFF) << 24) + ((record[pos++] & 0xFF) << 16) +
                                ((record[pos++] & 0xFF) << 8) + (record[pos++] & 0xFF);
                    }

                    for (int i = 0; i < 5; i++) {
                        String str = new String(record, pos, 7);
                        rankNames[i] = str.getBytes();
                        pos += 7;
                    }

                    for (int i = 0; i < 5; i++) {
                        ranks[i] = ((record[pos++] & 0xFF) << 24) + ((record[pos++] & 0xFF) << 16) +
                                ((record[pos++] & 0xFF) << 8) + (record[pos++] & 0xFF);
                    }

                    // Read ID name strings
                    for (int i = 0; i < 5; i++) {
                        String str = new String(record, pos, 7);
                        idNames[i] = str.getBytes();
                        pos += 7;
                    }

                    // Read IDs
                    for (int i = 0; i < 5; i++) {
                        ids[i] = ((record[pos++] & 0xFF) << 24) + ((record[pos++] & 0xFF) << 16) +
                                ((record[pos++] & 0xFF) << 8) + (record[pos++] & 0xFF);
                    }
                } catch (Exception e) {
                }
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static void save() {
        try {
            byte[] data = new byte[255];
            packRecord(data);
            // setRecord needs record 1 to exist already, which load creates. Any failure is
            // swallowed.
            store = RecordStore.openRecordStore("AMAPullingPower", true);
            store.setRecord(1, data, 0, 255);
        } catch (Exception e) {
        } finally {
            // The store is closed even when the write fails.
            try {
                store.closeRecordStore();
                Thread.sleep(100L);
                store = null;
                System.out.flush();
            } catch (Exception e) {
            }
        }
    }

    private static void packRecord(byte[] record) {
        int pos = 0;

        for (int i = 0; i < 5; i++) {
            byte[] name = names[i];

            for (int j = 0; j < 14; j++) {
                // Shorter entries are padded with 32 (space), and bytes beyond the field width are
                // not written.
                if (j >= name.length) {
                    record[pos++] = 32;
                } else {
                    record[pos++] = name[j];
                }
            }
        }

        for (int i = 0; i < 5; i++) {
            record[pos++] = (byte) (scores[i] >> 24);
            record[pos++] = (byte) (scores[i] >> 16);
            record[pos++] = (byte) (scores[i] >> 8);
            record[pos++] = (byte) scores[i];
        }

        for (int i = 0; i < 5; i++) {
            byte[] name = levelNames[i];

            for (int j = 0; j < 7; j++) {
                if (j >= name.length) {
                    record[pos++] = 32;
                } else {
                    record[pos++] = name[j];
                }
            }
        }

        for (int i = 0; i < 5; i++) {
            record[pos++] = (byte) (levels[i] >> 24);
            record[pos++] = (byte) (levels[i] >> 16);
            record[pos++] = (byte) (levels[i] >> 8);
            record[pos++] = (byte) levels[i];
        }

        for (int i = 0; i < 5; i++) {
            byte[] name = rankNames[i];

            for (int j = 0; j < 7; j++) {
                if (j >= name.length) {
                    record[pos++] = 32;
                } else {
                    record[pos++] = name[j];
                }
            }
        }

        for (int i = 0; i < 5; i++) {
            record[pos++] = (byte) (ranks[i] >> 24);
            record[pos++] = (byte) (ranks[i] >> 16);
            record[pos++] = (byte) (ranks[i] >> 8);
            record[pos++] = (byte) ranks[i];
        }

        // Write ID name strings
        for (int i = 0; i < 5; i++) {
            byte[] name = idNames[i];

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
            record[pos++] = (byte) (ids[i] >> 24);
            record[pos++] = (byte) (ids[i] >> 16);
            record[pos++] = (byte) (ids[i] >> 8);
            record[pos++] = (byte) ids[i];
        }
    }
}
