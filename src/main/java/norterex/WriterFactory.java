/*
 * Opens a Writer over a given OutputStream; EncodingWriterFactory implements it and falls back to
 * another one.
 */
package norterex;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

public interface WriterFactory {
    @NotNull
    Writer createWriter(@NotNull OutputStream outputStream) throws IOException;
}
