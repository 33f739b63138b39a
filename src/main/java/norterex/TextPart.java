package norterex;

import org.jetbrains.annotations.NotNull;

/** A message part holding plain text. */
public record TextPart(@NotNull String text) implements MessagePart {
}
