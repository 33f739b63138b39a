package norterex;

import org.jetbrains.annotations.NotNull;

/** The label of a menu item that opens a dialog before it acts: the text with an ellipsis. */
final class LabelFormat {
    private LabelFormat() {
    }

    @NotNull
    static String format(@NotNull String text) {
        return text + "...";
    }
}
