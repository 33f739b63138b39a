package norterex;

import org.jetbrains.annotations.NotNull;

/** A prompt taken into the composer from the prompt history, or launched and so added to it. */
public record OverrideRequest(@NotNull String text) {
}
