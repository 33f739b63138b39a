package norterex;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Shows repositories and files in the main windows; one instance serves the running program. */
public interface MainFrameListener {
    AtomicReference<MainFrameListener> CURRENT = new AtomicReference<>();

    /** Makes {@code listener} the program's one, replacing {@code expected} (null when none was set yet). */
    static void initialize(@NotNull MainFrameListener listener, @Nullable MainFrameListener expected) {
        Check.require(CURRENT.compareAndSet(expected, listener));
    }

    void openFile(@NotNull TreeKey key, @Nullable CommitId commit, @NotNull Target target, @NotNull DisposableTarget disposable);

    /** A window of the mode (the default mode if null); a newly made one is closed again if it stays unused. */
    @NotNull
    Tab getTab(@Nullable TabMode mode, boolean create);

    void showRepos(@NotNull Set repos, @Nullable Tab tab, @Nullable TabMode mode, boolean pin, boolean retarget);

    @NotNull
    Tab showRepo(@NotNull Repository5 repo, @Nullable Tab tab, boolean pin, boolean retarget);

    void showRepoIn(@NotNull Repository5 repo, Tab tab, TabMode mode);
}
