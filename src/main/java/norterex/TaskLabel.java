package norterex;

import org.jetbrains.annotations.NotNull;

/** The name a background task is shown with while it runs, e.g. "Checkout". */
public final class TaskLabel {
    @NotNull private final String text;

    public TaskLabel(@NotNull String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
