package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A submodule of a repository: its path there and, once it is checked out, its status. */
final class SubmoduleEntry extends LogItem2 {
    @Nullable
    private final SubmoduleStatus status;

    SubmoduleEntry(@NotNull RelativePath path, @NotNull ItemTreeSource repository, @Nullable SubmoduleStatus status) {
        super(path, path.getParent() != null ? path.getParent() : RelativePath.ROOT, repository);
        this.status = status;
    }

    @NotNull
    RelativePath getPath() {
        return getRef();
    }

    /** Null while the submodule isn't checked out. */
    @Nullable
    SubmoduleStatus getStatus() {
        return status;
    }

    /** The repository the submodule belongs to. */
    @NotNull
    Repository getRepository() {
        return getCommitTree().getConfigFile();
    }
}
