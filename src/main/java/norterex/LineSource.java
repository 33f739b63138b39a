package norterex;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/** A text read line by line or character by character. */
public interface LineSource {
    /** The next line without its line separator, or {@code null} at the end. */
    @Nullable
    String readLine();

    /** The next character, or -1 at the end. */
    int read() throws IOException;
}
