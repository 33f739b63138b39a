package norterex;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The refs of a repository, read through its ref database.
 */
public final class RefStore {
    @NotNull private final RefDatabase refDb;

    private RefStore(@NotNull RefDatabase refDb) {
        this.refDb = refDb;
    }

    @NotNull
    public static RefStore create(@NotNull RefDatabase refDb, @NotNull CommitLabels labels) {
        return new RefStore(refDb);
    }

    /** The commit each local branch points to. */
    @NotNull
    public BranchRevisions getBranchRevisions() throws StorageException {
        Map<BranchRef2, CommitId> revisions = new HashMap<>();
        refDb.forEach(BranchRef2.HEADS, false, record -> revisions.put(BranchRef2.of(record.getName()), record.getObjectId()));
        return new BranchRevisions(revisions);
    }

    /** The ref found for the name by git's rules, or null. */
    @Nullable
    public Ref findRef(@NotNull String name) {
        return refDb.findRef(name);
    }
}
