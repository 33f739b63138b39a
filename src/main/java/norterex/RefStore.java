package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The refs of a repository, read through its ref database.
 */
public final class RefStore {
    @NotNull private final RefDatabase refDb;
    @Nullable private TagReader tagReader;

    /** Reads the annotated tag an id names, or gives null if the object is no tag. */
    interface TagReader {
        @Nullable
        TagInfo read(@NotNull CommitId id) throws RepositoryException;
    }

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

    void setTagReader(@NotNull TagReader tagReader) {
        this.tagReader = tagReader;
    }

    /** The annotated tags below refs/tags/ (lightweight tags are left out). */
    @NotNull
    public Map<BranchRef2, TagInfo> getTagInfos() throws RepositoryException {
        List<RefRecord> records = new ArrayList<>();
        refDb.forEach(BranchRef2.TAGS, false, records::add);
        Map<BranchRef2, TagInfo> tags = new LinkedHashMap<>();
        for (RefRecord record : records) {
            TagInfo tag = tagReader != null ? tagReader.read(record.getObjectId()) : null;
            if (tag != null) {
                tags.put(BranchRef2.of(record.getName()), tag);
            }
        }
        return tags;
    }
}
