public final class Rand {
    static long seed;

    static long mask;

    static {
        mask = (1L << 48) - 1;
        seed = (System.currentTimeMillis() ^ 0x5DEECE66DL) & mask;
    }

    public static int next() {
        seed = seed * 25214903917L + 11L & mask;
        return (int) (seed >>> 16);
    }

    // 获取指定范围内的随机数字
    public static int randomInRange(int min, int max) {
        int randomInt = 0;
        // The mask clears the sign bit, so the result always lies in min..max inclusive.
        randomInt = min + (next() & 268435455) % (max - min + 1);
        return randomInt;
    }
}
