package norterex;

import org.jetbrains.annotations.NotNull;

/** Texts of menu items. */
public final class ActionLabels {
    private ActionLabels() {
    }

    /** The label of an item that asks for more before it acts (a dialog, another program): with an ellipsis. */
    @NotNull
    public static String format(@NotNull String label) {
        return label.endsWith("...") ? label : label + "...";
    }
}
