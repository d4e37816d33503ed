/**
 * Keyboard input + widget event delivery.
 * Keeps a queue of pressed keys (max 10 entries) and a saveable state stack.
 */
public final class Events {
    // 4 ints × 32 bits = 128 keyCodes (0-127)
    // bit i in int[i>>5] indicates keyCode i is pressed
    private static int[] keyBits = new int[4];

    // Queue of pressed keys (max 10 entries)
    private static int[] queue = new int[10];
    /**
     * queueSize counts stored keys and queueHead is the read cursor of nextQueuedKey. Reading does
     * not remove entries, so both go back to zero only in clearQueue.
     */
    private static int queueSize = 0;
    private static int queueHead = 0;

    // Widget event subscribers: 89 event types, each max 20 subscribers
    private static Drawable[][] subscribers = new Drawable[89][];
    /**
     * Indexed by event type 0 to 88. A type whose array was never allocated keeps count 0, which
     * lets clearSubscribers skip its null array.
     */
    public static int[] subscriberCounts = new int[89];

    /** Maximum save depth for state stacking. */
    private static final int MAX_SAVE_DEPTH = 2;

    /** Saved queue state snapshots. */
    private static int[][] savedQueues;
    private static int[] savedQueueSizes;

    /** Saved widget state snapshots. */
    private static Drawable[][][] savedSubscribers;

    /** Current save depth. */
    private static int saveDepth;

    /**
     * Sets the key's pressed bit and appends the key to the queue once. -1 is ignored, and any
     * other code must lie in 0 to 127 because keyCode >> 5 indexes the four-word bitmap. For
     * example, keyCode 46 sets bit 14 of word 1.
     */
    public static void post(int keyCode) {
        if (keyCode == -1) return;
        // The bit is set even when the queue is full, so has still reports the key.
        keyBits[keyCode >> 5] |= 1 << (keyCode & 31);
        if (queueSize < 10) {
            // A key already queued, including one nextQueuedKey has already read, is not added
            // again until clearQueue runs.
            for (int i = 0; i < queueSize; i++) {
                if (queue[i] == keyCode) return;
            }
            queue[queueSize++] = keyCode;
        }
    }

    /**
     * Clears only the pressed bit; a queued copy of the key stays in the queue.
     */
    public static void remove(int keyCode) {
        keyBits[keyCode >> 5] &= ~(1 << (keyCode & 31));
    }

    public static boolean hasEvents() {
        for (int i = 0; i < keyBits.length; i++) {
            if (keyBits[i] != 0) return true;
        }
        return false;
    }

    public static boolean has(int code) {
        if ((keyBits[code >> 5] & (1 << (code & 31))) != 0) return true;
        return false;
    }

    public static void clearQueue() {
        queueSize = 0;
        queueHead = 0;
    }

    public static boolean hasQueuedKeys() {
        if (queueSize > 0) return true;
        return false;
    }

    public static void clearSubscribers() {
        for (byte i = 0; i < subscribers.length; i++) {
            for (int j = 0; j < subscriberCounts[i]; j++) {
                subscribers[i][j] = null;  // release reference for GC
            }
            subscriberCounts[i] = 0;
        }
    }

    /**
     * Clears only the pressed bits; the queue and the subscribers are left as they are.
     */
    public static void clear() {
        for (int i = 0; i < 4; i++) {
            keyBits[i] = 0;
        }
    }

    public static Drawable getSubscriber(byte eventType, int index) {
        return subscribers[eventType][index];
    }

    /**
     * Returns keys in the order they were posted, then -1 once the cursor reaches queueSize.
     */
    public static int nextQueuedKey() {
        if (queueHead >= queueSize) return -1;
        return queue[queueHead++];
    }

    /**
     * Turns a pressed keyA into keyB: keyA's bit is cleared, and keyB is set and queued. The
     * return value reports whether the swap happened.
     */
    public static boolean replaceKey(int keyA, int keyB) {
        if (has(keyA)) {
            remove(keyA);
            post(keyB);
            return true;
        }
        return false;
    }

    /**
     * Removes the widget and shifts every later entry down one slot, so the live entries stay
     * packed below the count. For example, removing B from A, B, C leaves A, C with count 2. Type
     * -1, or a widget that is not found, leaves everything unchanged.
     */
    public static void unsubscribe(Drawable widget, byte eventType) {
        if (eventType == -1) return;
        int removedAt = -1;
        for (int i = 0; i < subscriberCounts[eventType]; i++) {
            if (removedAt == -1) {
                if (subscribers[eventType][i] == widget) {
                    removedAt = i;
                    if (i < subscribers[eventType].length - 1) {
                        subscribers[eventType][i] = subscribers[eventType][i + 1];
                    } else {
                        subscribers[eventType][i] = null;  // release reference for GC
                    }
                }
            } else if (i < subscribers[eventType].length - 1) {
                subscribers[eventType][i] = subscribers[eventType][i + 1];
            } else {
                subscribers[eventType][i] = null;  // release reference for GC
            }
        }
        if (removedAt != -1) {
            subscriberCounts[eventType]--;
        }
    }

    /**
     * Adds the widget once to the type's list and allocates the 20-slot array on first use. A full
     * list, or a widget already present, is ignored.
     */
    public static void subscribe(Drawable widget, byte eventType) {
        if (subscriberCounts[eventType] == 20) return;
        if (subscribers[eventType] == null) {
            subscribers[eventType] = new Drawable[20];
            subscriberCounts[eventType] = 0;
        }
        for (int i = 0; i < subscriberCounts[eventType]; i++) {
            if (subscribers[eventType][i] == widget) return;
        }
        subscribers[eventType][subscriberCounts[eventType]] = widget;
        subscriberCounts[eventType]++;
    }

    // ── State Save/Restore ────────────────────────────────────────────────────

    /**
     * Saves queue and widget state so they can be restored later.
     * Max depth: {@link #MAX_SAVE_DEPTH}.
     */
    public static void saveState() {
        // The snapshot arrays are created on the first call and reused after that.
        if (savedQueues == null) {
            savedQueues = new int[MAX_SAVE_DEPTH][];
            savedSubscribers = new Drawable[MAX_SAVE_DEPTH][][];
            savedQueueSizes = new int[MAX_SAVE_DEPTH];
            saveDepth = 0;
        }

        // Beyond two nested saves, further calls store nothing and leave the depth unchanged.
        if (saveDepth >= MAX_SAVE_DEPTH) return;

        // Save queue
        savedQueues[saveDepth] = new int[queue.length];
        // queueHead is not part of the snapshot, so restoreState keeps the current read position.
        System.arraycopy(queue, 0, savedQueues[saveDepth], 0, queue.length);
        savedQueueSizes[saveDepth] = queueSize;

        // Save subscribers
        savedSubscribers[saveDepth] = new Drawable[subscribers.length][];
        for (int i = 0; i < subscribers.length; i++) {
            if (subscribers[i] != null) {
                // Only the first count entries are copied, so the snapshot's length records the
                // count. Types with no array stay null in the snapshot.
                savedSubscribers[saveDepth][i] = new Drawable[subscriberCounts[i]];
                System.arraycopy(subscribers[i], 0, savedSubscribers[saveDepth][i], 0, savedSubscribers[saveDepth][i].length);
            }
        }

        saveDepth++;
    }

    /**
     * Restores previously saved queue and widget state.
     */
    public static void restoreState() {
        // Without an outstanding snapshot, nothing is restored.
        if (saveDepth - 1 < 0) return;

        saveDepth--;

        // Restore queue
        System.arraycopy(savedQueues[saveDepth], 0, queue, 0, queue.length);
        savedQueues[saveDepth] = null;
        queueSize = savedQueueSizes[saveDepth];

        // Restore subscribers
        for (int i = 0; i < savedSubscribers[saveDepth].length; i++) {
            // Types that were null at save time keep their current subscribers and count. For the
            // other types, the count becomes the saved length and the saved entries overwrite the
            // front of the live array; slots past that count are not cleared.
            if (savedSubscribers[saveDepth][i] != null) {
                subscriberCounts[i] = savedSubscribers[saveDepth][i].length;
                System.arraycopy(savedSubscribers[saveDepth][i], 0, subscribers[i], 0, savedSubscribers[saveDepth][i].length);
            }
        }
        // Dropping the snapshot lets the next saveState at this depth allocate a fresh one.
        savedSubscribers[saveDepth] = null;
    }
}
