package norterex;

import org.jetbrains.annotations.NotNull;

/** The selection of the active repository tab that the window's actions run on. */
public final class RepoEvent {
    @NotNull
    private final HistoryUi commitLog;
    @NotNull
    private final FilesSelection files;
    @NotNull
    private final ConversationRef repository;
    @NotNull
    private final SelectionUi refs;

    public RepoEvent(@NotNull HistoryUi commitLog, @NotNull FilesSelection files, @NotNull ConversationRef repository,
                     @NotNull SelectionUi refs) {
        this.commitLog = commitLog;
        this.files = files;
        this.repository = repository;
        this.refs = refs;
    }

    @NotNull
    public HistoryUi getCommitLog() {
        return commitLog;
    }

    /** The files selected in the commit-files pane. */
    @NotNull
    public FilesSelection getFiles() {
        return files;
    }

    @NotNull
    public ConversationRef getRepository() {
        return repository;
    }

    /** The selection of the focused refs pane (branch list or refs tree). */
    @NotNull
    public SelectionUi getRefs() {
        return refs;
    }
}
