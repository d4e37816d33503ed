/**
 * Holds one Standard MIDI File and rewrites the data byte of its channel volume events (control
 * change 7) for a volume level. It always works from an untouched copy, so repeated calls do not
 * compound, and every event keeps its length, so midiData stays a valid file.
 */
public final class ByteRewriter {
    /** The file handed to the player. */
    public byte[] midiData;
    /** The value that volume 100 gives; the caller sets it after construction. */
    public int fullVolume;
    /**
     * original is the array passed in, not a copy. setVolume reads it as the clean source, so the
     * caller must not change it afterwards.
     */
    private final byte[] original;

    public ByteRewriter(byte[] data) {
        original = data;
        midiData = new byte[data.length];
        System.arraycopy(data, 0, midiData, 0, data.length);
    }

    /**
     * Sets every channel volume in midiData to fullVolume * volume / 100, at most 127.
     */
    public void setVolume(int volume) {
        System.arraycopy(original, 0, midiData, 0, original.length);
        // fullVolume 100 and volume 50 give 50. fullVolume 120 and volume 150 give 180, which is
        // capped to 127.
        int value = fullVolume * volume / 100;
        if (value > 127) {
            value = 127;
        }

        // Chunks are a 4-byte type and a 4-byte big-endian length; only MTrk chunks hold events.
        int pos = 0;
        while (pos + 8 <= original.length) {
            // The length is read big-endian. A chunk that claims to run past the file is clipped
            // to the file end, so the scan still ends.
            int end = pos + 8 + DataUtil.readInt(original, pos + 4, true);
            if (end > original.length) {
                end = original.length;
            }
            if (original[pos] == 'M' && original[pos + 1] == 'T' && original[pos + 2] == 'r' && original[pos + 3] == 'k') {
                rewriteTrack(pos + 8, end, value);
            }
            pos = end;
        }
    }

    private void rewriteTrack(int pos, int end, int value) {
        // Running status carries the last status byte over from one event to the next, within this
        // track only.
        int status = 0;
        while (pos < end) {
            // Delta time: a variable-length number whose last byte has bit 7 clear.
            while (pos < end && (original[pos] & 128) != 0) {
                ++pos;
            }
            // This steps past the final delta byte, the one with bit 7 clear.
            ++pos;
            if (pos >= end) {
                return;
            }

            int first = original[pos] & 255;
            if (first == 0xFF || first == 0xF0 || first == 0xF7) {
                // Meta events (FF type length data) and sysex (F0/F7 length data) are skipped whole.
                pos += first == 0xFF ? 2 : 1;
                // FF skips its status and type bytes, and F0/F7 skip only the status byte. The
                // length is then read as a variable-length number, 7 bits per byte.
                int length = 0;
                while (pos < end && (original[pos] & 128) != 0) {
                    length = length << 7 | (original[pos++] & 127);
                }
                if (pos < end) {
                    length = length << 7 | (original[pos++] & 127);
                }
                pos += length;
                continue;
            }

            // A data byte here means running status: the previous status byte applies again.
            if (first >= 128) {
                status = first;
                ++pos;
            }

            int kind = status & 0xF0;
            // Only controller number 7 is matched. Parsing reads original and writes midiData, and
            // the offsets line up because no event changes length.
            if (kind == 0xB0 && pos + 1 < end && original[pos] == 7) {
                midiData[pos + 1] = (byte)value;
            }
            // Program change (C0) and channel pressure (D0) carry one data byte. Every other
            // channel message carries two.
            pos += kind == 0xC0 || kind == 0xD0 ? 1 : 2;
        }
    }
}
