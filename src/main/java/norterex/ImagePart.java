package norterex;

import org.jetbrains.annotations.NotNull;

/** A message part standing for an attached image, given by its text. */
public record ImagePart(@NotNull String text) implements MessagePart {
}
