package norterex;

import org.jetbrains.annotations.NotNull;

/** A part of the new message a rewritten commit gets (the parts are joined line by line). */
public record MessageLine(@NotNull MessageText text) {
}
