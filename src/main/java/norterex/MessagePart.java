/*
 * Sealed set of text, file and image parts, each giving text.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public sealed interface MessagePart permits TextPart, FilePart, ImagePart {
    @NotNull
    String text();
}
