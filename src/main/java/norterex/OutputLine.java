package norterex;

import org.jetbrains.annotations.NotNull;

/** One line an Agent process wrote to its standard output or error, numbered in the order it was read. */
public record OutputLine(long sequence, @NotNull ProcessStream stream, @NotNull String text, long timestamp) {
    public @NotNull ProcessStream getStream() {
        return stream;
    }

    public @NotNull String getText() {
        return text;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
