/**
 * Tables of GameLogic: result texts per score tier and the dart board.
 */
public final class Resources {
    /**
     * Text id per score tier (0: 30000 and above, 1: below 30000, 2: below 15000) and stage kind
     * 0..4.
     */
    static final int[][] verdictTextIds = {
        { 124, 125, 126, 127, 128 },
        { 129, 130, 131, 132, 133 },
        { 134, 135, 136, 137, 138 }
    };

    /**
     * Board number per direction code 0..3 (quarters turning anticlockwise from the right, y up)
     * and bucket 0..5 within the quarter.
     */
    static final int[] sectorNumbers = {
        6, 13, 4, 18, 1, 20,
        20, 5, 12, 9, 14, 11,
        11, 8, 16, 7, 19, 3,
        3, 17, 2, 15, 10, 6
    };

    /** tan * 10^7 of the sector edges at 9, 27, 45, 63 and 81 degrees, ascending. */
    static final int[] sectorEdges = { 1583844, 5095254, 10000000, 19626105, 63137515 };

    /** Squared radii in pixels around the board centre (120, 151): bull 50, outer bull 25. */
    static final int[] bullRadii = { 25, 100 };
    /** Treble ring, from above [0] up to [1]. */
    static final int[] trebleRing = { 3025, 3844 };
    /** Double ring, from above [0] up to [1]; beyond [1] the dart misses the board. */
    static final int[] doubleRing = { 7744, 9025 };

    /** Joins the two player names in a history row. */
    static final byte[] nameSeparator = " - ".getBytes();
}
