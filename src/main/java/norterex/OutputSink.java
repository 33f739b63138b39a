/*
 * A byte output target that can be flushed, read back one chunk at a time or at an offset, and
 * reset. writeText encodes the text as UTF-8 and passes it to write.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OutputSink {
    void write(@NotNull byte[] bytes);

    default void writeText(@NotNull String text) {
        write(text.getBytes(StandardCharsets.UTF_8));
    }

    void flush() throws IOException;

    @NotNull
    OutputChunk readChunk() throws IOException;

    @Nullable
    OutputChunk readChunkAt(long offset) throws IOException;

    void reset();
}
