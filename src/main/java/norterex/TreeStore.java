package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Writes tree objects.
 */
public interface TreeStore {
    /** Writes a tree of the entries (name bytes, id, mode; in git's tree order) and returns its id. */
    @NotNull
    CommitId storeTree(@NotNull List<BootConfig<byte[], CommitId, FileModeType>> entries) throws RepositoryException;
}
