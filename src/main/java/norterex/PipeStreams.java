package norterex;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/** Reads the lines of a request, a byte at a time, so that the raw data after them stays in the stream. */
public final class PipeStreams {
    private PipeStreams() {
    }

    @NotNull
    public static String readString(@NotNull InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) {
                throw new EOFException();
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    public static int readInt(@NotNull InputStream in) throws IOException {
        return Integer.parseInt(readString(in).trim());
    }

    public static long readLong(@NotNull InputStream in) throws IOException {
        return Long.parseLong(readString(in).trim());
    }
}
