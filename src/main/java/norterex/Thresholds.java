package norterex;

import org.jetbrains.annotations.NotNull;

/** A token count and a token weight: of a change, or the least a moved block must have. */
record Thresholds(int count, int weight) {
    boolean meets(@NotNull Thresholds minimum) {
        return count >= minimum.count && weight >= minimum.weight;
    }
}
