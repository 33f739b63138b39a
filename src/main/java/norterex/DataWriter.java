package norterex;

import org.jetbrains.annotations.NotNull;

/** Receives the text of a tooltip or notice: plain, bold and emphasized runs and line breaks. */
public interface DataWriter {
    void append(@NotNull String text);

    void appendBold(@NotNull String text);

    void appendEmphasized(@NotNull String text);

    void appendLineBreaks(int count);

    /** A count or marker written before a payload (ChangeResult's), as its text. */
    default void writeInt(int value) {
        append(Integer.toString(value));
    }

    /** A writer that keeps only the text, bold and emphasized runs as plain text, into the given builder. */
    @NotNull
    static DataWriter plain(@NotNull StringBuilder text) {
        return new DataWriter() {
            @Override
            public void append(@NotNull String part) {
                text.append(part);
            }

            @Override
            public void appendBold(@NotNull String part) {
                text.append(part);
            }

            @Override
            public void appendEmphasized(@NotNull String part) {
                text.append(part);
            }

            @Override
            public void appendLineBreaks(int count) {
                text.append("\n".repeat(count));
            }
        };
    }
}
