package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A column of the log's commit table: its title, whether it is shown, and each row's text. */
public abstract class LogColumn {
    @NotNull private final String title;
    private final int defaultWidth;
    private boolean visible = true;
    private final List<Runnable> listeners = new ArrayList<>();

    protected LogColumn(@NotNull String title, int defaultWidth) {
        this.title = title;
        this.defaultWidth = defaultWidth;
    }

    @NotNull
    public final String getTitle() {
        return title;
    }

    public final int getDefaultWidth() {
        return defaultWidth;
    }

    /** Whether the table offers the column (its Columns menu lists it): each log column is; whether it is shown is isShown. */
    public final boolean isVisible() {
        return true;
    }

    public final boolean isShown() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            fireChanged();
        }
    }

    /** Runs when the column is shown or hidden or shows its rows differently. */
    public final void addListener(@NotNull Runnable listener) {
        listeners.add(listener);
    }

    protected final void fireChanged() {
        for (Runnable listener : List.copyOf(listeners)) {
            listener.run();
        }
    }

    /** The cell text of the row; previous is the row above it, or null. */
    @NotNull
    public abstract String getText(@NotNull CommitView row, @Nullable CommitView previous);
}
