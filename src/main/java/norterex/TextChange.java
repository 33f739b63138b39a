package norterex;

import org.jetbrains.annotations.NotNull;

/** A text edit: {@code length} characters from {@code start} are replaced by {@code replacement}. */
record TextChange(int start, int length, @NotNull String replacement) {
    boolean isChanged() {
        return length > 0 || !replacement.isEmpty();
    }

    int getStart() {
        return start;
    }

    /** The length of the replaced range, as StyledText.replaceTextRange takes it. */
    int getEnd() {
        return length;
    }

    @NotNull String getReplacement() {
        return replacement;
    }
}
