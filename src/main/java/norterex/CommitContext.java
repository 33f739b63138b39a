package norterex;

import org.jetbrains.annotations.NotNull;

/** A commit the user chose to edit: its repository, the commit, its message, and whether it can be rewritten. */
public final class CommitContext {
    @NotNull
    private final ConversationRef repository;
    @NotNull
    private final CommitInfo commit;
    @NotNull
    private final String message;
    private final boolean editable;

    public CommitContext(@NotNull ConversationRef repository, @NotNull CommitInfo commit, @NotNull String message, boolean editable) {
        this.repository = repository;
        this.commit = commit;
        this.message = message;
        this.editable = editable;
    }

    @NotNull
    public ConversationRef getRepository() {
        return repository;
    }

    @NotNull
    public CommitInfo getCommit() {
        return commit;
    }

    @NotNull
    public String getMessage() {
        return message;
    }

    public boolean isEditable() {
        return editable;
    }
}
