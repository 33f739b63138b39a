package norterex;

import org.jetbrains.annotations.NotNull;

/** A file's entry in the index: its mode and how it stands to HEAD. */
final class IndexState {
    @NotNull
    private final String mode;
    @NotNull
    private final IndexStatus status;

    IndexState(@NotNull String mode, @NotNull IndexStatus status) {
        this.mode = mode;
        this.status = status;
    }

    /** Whether the entry is a submodule's commit (a gitlink). */
    boolean isGitlink() {
        return RepositoryIndex.GITLINK_MODE.equals(mode);
    }

    @NotNull
    IndexStatus getStatus() {
        return status;
    }
}
