package norterex;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * Decodes tree paths as UTF-8, the encoding git writes them in.
 */
public final class DefaultPathDecoder implements PathDecoder {
    @NotNull
    @Override
    public RelativePath decode(byte @NotNull [] raw, int length) {
        return RelativePath.of(new String(raw, 0, length, StandardCharsets.UTF_8));
    }
}
