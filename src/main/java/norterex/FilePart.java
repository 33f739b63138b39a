package norterex;

import org.jetbrains.annotations.NotNull;

/** A message part standing for an attached file, given by its text. */
public record FilePart(@NotNull String text) implements MessagePart {
}
