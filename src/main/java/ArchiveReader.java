import java.io.IOException;
import java.io.InputStream;

/**
 * Reads bytes at absolute positions of a resource archive. One stream stays open and is read
 * forward; a read of another archive, or one before the current position, reopens it.
 */
public final class ArchiveReader {
    /**
     * Indexed by the type argument: 0 ani, 1 snd, 2 gfx, 3 txt, 4 fsm.
     */
    private static final String[] names = {
        "/ani.res", "/snd.res", "/gfx.res", "/txt.res", "/fsm.res"
    };

    private static InputStream stream;
    private static byte streamType = -1;
    /** Byte position the open stream has reached. */
    private static int streamPos;

    /**
     * Returns the byte at position of archive type as 0..255.
     */
    public static int readUnsignedByte(int position, byte type) {
        byte[] value = new byte[1];
        readBytes(position, 1, type, value);
        // A failed read leaves the array's initial 0, so an unreadable byte reads as 0.
        return value[0] & 255;
    }

    /**
     * Copies length bytes starting at position of archive type into dest[0..length).
     */
    public static void readBytes(int position, int length, byte type, byte[] dest) {
        try {
            // A stream only moves forward, so a different archive or an earlier position needs a
            // fresh stream from position 0.
            if (stream == null || type != streamType || position < streamPos) {
                if (stream != null) {
                    stream.close();
                }
                stream = "".getClass().getResourceAsStream(names[type]);
                streamType = type;
                streamPos = 0;
            }

            // skip may skip fewer bytes than asked, or none; a byte that cannot be read ends the
            // call.
            while (streamPos < position) {
                long skipped = stream.skip(position - streamPos);
                if (skipped <= 0) {
                    // A skip of 0 need not mean the end; reading one byte tells the end apart from
                    // a stalled skip.
                    if (stream.read() < 0) {
                        throw new IOException();
                    }
                    skipped = 1;
                }
                streamPos += (int)skipped;
            }

            int done = 0;
            while (done < length) {
                // read may return fewer bytes than asked, hence the loop.
                int read = stream.read(dest, done, length - done);
                if (read < 0) {
                    throw new IOException();
                }
                done += read;
            }
            streamPos += length;
        } catch (IOException e) {
            // The stream position is unknown now, so the next call reopens the file.
            stream = null;
        }
    }
}
