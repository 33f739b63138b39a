/*
 * Decides which entry kinds each steering policy accepts: both MODEL_OUTPUT and STEERING, STEERING
 * alone, or none.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public enum SteeringPolicy {
    MODEL_OUTPUT_AND_STEERING,
    STEERING_ONLY,
    NONE;

    /**
     * NONE rejects every kind, including STEERING.
     */
    boolean accepts(@NotNull EntryKind kind) {
        return switch (this) {
            case MODEL_OUTPUT_AND_STEERING -> kind == EntryKind.MODEL_OUTPUT || kind == EntryKind.STEERING;
            case STEERING_ONLY -> kind == EntryKind.STEERING;
            case NONE -> false;
        };
    }
}
