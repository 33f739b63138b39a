package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where the content of a file is read from: the index, HEAD, or another commit.
 */
public final class FileSource {
    public static final FileSource INDEX = new FileSource("index", null);
    public static final FileSource HEAD = new FileSource("HEAD", BranchRef2.HEAD);

    @NotNull private final String name;
    @Nullable private final Commitish ref;

    private FileSource(@NotNull String name, @Nullable Commitish ref) {
        this.name = name;
        this.ref = ref;
    }

    @NotNull
    public static FileSource of(@NotNull Commitish ref) {
        return new FileSource(ref.getName(), ref);
    }

    @NotNull
    public String getName() {
        return name;
    }

    /** The commit-ish; null for the index. */
    @Nullable
    public Commitish getRef() {
        return ref;
    }

    /** The commit the source names in the repository; null for the index or an unborn HEAD. */
    @Nullable
    CommitId getCommitId(@NotNull Config2 config) {
        return ref != null ? config.resolveRevision(ref) : null;
    }

    @Override
    public String toString() {
        return name;
    }
}
