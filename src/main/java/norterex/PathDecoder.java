package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Turns the raw bytes of a tree path into a {@link RelativePath}.
 */
public interface PathDecoder {
    @NotNull
    RelativePath decode(byte @NotNull [] raw, int length);
}
