package norterex;

import com.miratra.norterex.AppContext;

import java.util.Set;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Opens a log window on the repository of a file or folder. */
public final class LogOpener extends BackgroundAction {
    @NotNull
    private final TreeKey key;
    @NotNull
    private final CommitSelection selection;
    @NotNull
    private final AppContext context;

    public LogOpener(@NotNull TreeKey key, @NotNull CommitSelection selection, @NotNull AppContext context,
                     @NotNull DisposableTarget target) {
        super(target);
        this.key = key;
        this.selection = selection;
        this.context = context;
    }

    /** Opens the window and hands it with its reporter to {@code opened}; false if the key's repository is unknown. */
    public static boolean open(@NotNull AppContext context, @NotNull TreeKey key, @NotNull CommitSelection selection,
                               @NotNull ErrorReporter reporter, @NotNull BiConsumer<Page, ErrorReporter> opened) {
        final Repository5 repository = RepositoryLoader.load(key.getReader().getPath(), context.getState().getRepoMap());
        if (repository == null) {
            return false;
        }
        final LogTab tab = Cleanup.call(() -> {
            final LogTab created = new LogTab(context);
            created.show();
            created.addRepositories(Set.of(repository), repository, true, false);
            return created;
        }, null);
        if (tab == null) {
            return false;
        }
        opened.accept(tab, tab.getErrorReporter());
        return true;
    }

    /** Opens the key's repository in a window of the mode (log: the log window, wt: the working-tree window). */
    public void open(@NotNull TabMode mode, boolean activate) {
        show(mode, null, null, activate);
    }

    /** Opens the key's repository in a window of the mode; the log window (of the path's log, if given) selects the commit. */
    public void openCommit(@NotNull CommitId commit, @NotNull TabMode mode, @Nullable RelativePath path) {
        show(mode, commit, path, true);
    }

    private void show(@NotNull TabMode mode, @Nullable CommitId commit, @Nullable RelativePath path, boolean activate) {
        final Repository5 repository = RepositoryLoader.load(key.getReader().getPath(), context.getState().getRepoMap());
        if (repository == null) {
            return;
        }
        if (mode == TabMode.wt) {
            final WorktreeTab tab = new WorktreeTab(context);
            tab.show();
            tab.addRepositories(Set.of(repository), repository, true, activate);
            return;
        }
        final LogTab tab = path != null ? LogTab.openPathLog(context, repository, path) : LogTab.open(context, Set.of(repository), repository);
        if (commit != null) {
            tab.revealCommit(repository, commit);
        }
    }

    @Nullable
    @Override
    protected EdtTask execute(@NotNull Action3 progress, @NotNull CancelToken cancel, @NotNull ErrorReporter reporter) {
        return owner -> open(context, key, selection, owner, (page, pageReporter) -> page.show());
    }
}
