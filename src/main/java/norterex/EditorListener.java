package norterex;

import org.jetbrains.annotations.NotNull;

/** Runs the commands of a repository tab (one after another) for the actions and the AI workers. */
public interface EditorListener {
    void execute(@NotNull ViewFactory command);

    /** Whether the tab is closed: commands given now are dropped. */
    boolean isDisposed();
}
