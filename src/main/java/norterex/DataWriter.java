package norterex;

import org.jetbrains.annotations.NotNull;

/** Receives the text of a tooltip or notice: plain, bold and emphasized runs and line breaks. */
public interface DataWriter {
    void append(@NotNull String text);

    void appendBold(@NotNull String text);

    void appendEmphasized(@NotNull String text);

    void appendLineBreaks(int count);
}
