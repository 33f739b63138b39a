package norterex;

import org.jetbrains.annotations.NotNull;

/** A line of a block: its text as compared, and the weight of its tokens. */
record SegmentInfo(@NotNull String key, long weight) {
    boolean sameKey(@NotNull SegmentInfo other) {
        return key.equals(other.key);
    }
}
