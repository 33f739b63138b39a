package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A cached filter result: the filtered content of a file's blob from a source.
 */
final class ScanResult {
    @NotNull final RelativePath path;
    @NotNull final FileSource source;
    @NotNull final CommitId commit;
    @NotNull final Object content;

    ScanResult(@NotNull RelativePath path, @NotNull FileSource source, @NotNull CommitId commit, @NotNull Object content) {
        this.path = path;
        this.source = source;
        this.commit = commit;
        this.content = content;
    }
}
