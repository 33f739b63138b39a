package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A changed file as a file list shows it: the repository it lies in, its path (and the path it was renamed or copied
 * from), the version it shows (the working tree, staged or not, or a commit) and the version it is compared with.
 */
public final class ChangeEntry {
    @NotNull
    private final ObjectReader reader;
    @NotNull
    private final Object id;
    @NotNull
    private final RelativePath path;
    @Nullable
    private final RelativePath originalPath;
    @NotNull
    private final Revision revision;
    @Nullable
    private final CommitRevision baseRevision;
    @Nullable
    private final StageState stageState;
    private final boolean gitlink;

    public ChangeEntry(@NotNull ObjectReader reader, @NotNull Object id, @NotNull RelativePath path,
                       @Nullable RelativePath originalPath, @NotNull Revision revision,
                       @Nullable CommitRevision baseRevision, @Nullable StageState stageState, boolean gitlink) {
        this.reader = reader;
        this.id = id;
        this.path = path;
        this.originalPath = originalPath;
        this.revision = revision;
        this.baseRevision = baseRevision;
        this.stageState = stageState;
        this.gitlink = gitlink;
    }

    /** The path and version a commit's change is compared with (its path before a rename); null for the working tree. */
    @Nullable
    public static ChangeBatch<RelativePath, Revision> getRenameSource(@NotNull ChangeEntry entry) {
        if (!(entry.revision instanceof CommitRevision) || entry.baseRevision == null) {
            return null;
        }
        return new ChangeBatch<>(entry.originalPath != null ? entry.originalPath : entry.path, entry.baseRevision);
    }

    @NotNull
    public ObjectReader getReader() {
        return reader;
    }

    /** What the change belongs to in its list. */
    @NotNull
    public Object getId() {
        return id;
    }

    @NotNull
    public RelativePath getPath() {
        return path;
    }

    @Nullable
    public RelativePath getOriginalPath() {
        return originalPath;
    }

    @NotNull
    public Revision getRevision() {
        return revision;
    }

    @Nullable
    public CommitRevision getBaseRevision() {
        return baseRevision;
    }

    @Nullable
    public StageState getStageState() {
        return stageState;
    }

    /** Whether the file is a submodule's entry. */
    public boolean isGitlink() {
        return gitlink;
    }
}
