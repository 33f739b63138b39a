package norterex;

import org.jetbrains.annotations.NotNull;

/** Receives the styled tokens of a text, in order. */
public interface TokenSink {
    /** {@code start} and {@code stop} are the offsets of the token's first and last character. */
    void accept(int start, int stop, @NotNull TokenStyle style);
}
