/*
 * Decodes a tree path's raw bytes as UTF-8 and keeps one RelativePath for each distinct decoded
 * string, reusing it on later calls.
 */
package norterex;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** Turns a tree walk's raw paths into RelativePaths, each path once. */
final class PathCache implements PathDecoder {
    private final Map<String, RelativePath> paths = new HashMap<>();

    @NotNull
    RelativePath create(byte @NotNull [] raw, int length) {
        // Only the first length bytes are decoded, and the decoded string, not the array, is the
        // map key.
        return paths.computeIfAbsent(new String(raw, 0, length, StandardCharsets.UTF_8), RelativePath::of);
    }

    @NotNull
    @Override
    public RelativePath decode(byte @NotNull [] raw, int length) {
        return create(raw, length);
    }
}
