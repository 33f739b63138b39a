package norterex;

import org.jetbrains.annotations.NotNull;

/** A word of a text and where it starts. */
record WordToken(int offset, @NotNull String word) {
    int end() {
        return offset + word.length();
    }
}
