package norterex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * An item of the UI whose state follows the program: refresh tells its listeners to read it again; an action performed
 * through it may change that state, so it refreshes then too.
 */
public abstract class RefreshItem {
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    public void addListener(@NotNull Runnable listener) {
        listeners.add(listener);
    }

    public void refresh() {
        listeners.forEach(Runnable::run);
    }

    protected void onAction(@NotNull Event2 event) {
        refresh();
    }
}
