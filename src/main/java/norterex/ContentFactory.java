/*
 * Gives a content as a factory of fresh input streams, so callers can read it again and each read
 * owns and closes its own stream.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** Opens a content afresh for each read. */
@FunctionalInterface
public interface ContentFactory {
    @NotNull
    InputStream createStream() throws IOException;

    @NotNull
    static ContentFactory fromFile(@NotNull Path file) {
        // Opens the file anew on each call, so a missing file fails only when read.
        return () -> Files.newInputStream(file);
    }

    @NotNull
    static ContentFactory fromBytes(byte @NotNull [] bytes) {
        return new ByteContent(bytes);
    }

    @NotNull
    static ContentFactory fromStream(@NotNull ContentFactory streams) {
        return streams;
    }
}
