package norterex;

import org.jetbrains.annotations.NotNull;

/** Receives a commit message piece by piece: plain text, and text that links somewhere. */
interface MessageWriter {
    void write(@NotNull String text);

    void writePair(@NotNull String text, @NotNull String href);
}
