/*
 * Reads a path's content from FileSource.INDEX or FileSource.HEAD through the repository's filter
 * and records whether the "lfs" filter ran. Gitlink entries are instead rendered by a
 * PointerFormatter. resolve tries the index first and falls back to HEAD only for a conflicted
 * path; open returns null when the repository reports no filter for that source. read resets
 * lfsSeen and hands an LfsAwareCallback to readWithFilter, which can set it again, so isLfs
 * reflects only the latest read.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LfsBlob implements ContentSource {
    final FileSource ref;
    final CatFilterAccess repository;
    final RelativePath location;
    private final PointerFormatter formatter;
    private final boolean followLinks;
    boolean lfsSeen;
    /**
     * Matches a whole pointer text: a version line, optional ext- lines, a sha256 oid of 64
     * lowercase hex digits, then a size line whose digits form group 1. Lines may end in LF or
     * CRLF, and the final newline is optional.
     */
    private static final Pattern LFS_POINTER_PATTERN = Pattern.compile("\\Aversion https://git-lfs\\.github\\.com/spec/v1\\r?\\n(?:ext-[^\\r\\n]+\\r?\\n)*oid sha256:[0-9a-f]{64}\\r?\\nsize ([0-9]+)(?:\\r?\\n)?\\z");

    @Nullable
    public static LfsBlob open(CatFilterAccess repository, RelativePath location, @NotNull FileSource ref, @NotNull PointerFormatter formatter, boolean followLinks) throws RepositoryException {
        if (ref == null) {
            throwNullArgument(0);
        }
        if (formatter == null) {
            throwNullArgument(1);
        }
        return !repository.isFiltered(location, ref) ? null : new LfsBlob(repository, location, ref, formatter, followLinks);
    }

    /**
     * getFileVersions yields the commit in first and its id in second. A missing commit becomes a
     * UTF-8 message naming the id, so callers always get a stream; otherwise the formatter's
     * output is returned.
     */
    @NotNull
    public static InputStream readContent(@NotNull RelativePath location, @NotNull FileSource ref, @NotNull PointerFormatter formatter, @NotNull CatFilterAccess repository) throws RepositoryException {
        if (location == null) {
            throwNullArgument(2);
        }
        if (ref == null) {
            throwNullArgument(3);
        }
        if (formatter == null) {
            throwNullArgument(4);
        }
        if (repository == null) {
            throwNullArgument(5);
        }
        ChangeBatch versions = repository.getFileVersions(location, ref);
        Commit2 commit = (Commit2) versions.first;
        CommitId commitId = (CommitId) versions.second;
        if (commit == null) {
            return new ByteArrayInputStream(("Could not find submodule commit '" + commitId + "'.").getBytes(StandardCharsets.UTF_8));
        } else {
            InputStream stream = formatter.format(commit);
            if (stream == null) {
                throwNullArgument(6);
            }

            return stream;
        }
    }

    /**
     * The HEAD retry always uses followLinks false. The result is null when the index is
     * unfiltered and the path is not conflicted, or when HEAD is unfiltered too.
     */
    @Nullable
    public static ContentSource resolve(@NotNull RelativePath location, @NotNull PointerFormatter formatter, @NotNull CatFilterAccess repository, boolean followLinks) throws RepositoryException {
        if (location == null) {
            throwNullArgument(7);
        }
        if (formatter == null) {
            throwNullArgument(8);
        }
        if (repository == null) {
            throwNullArgument(9);
        }
        LfsBlob blob = open(repository, location, FileSource.INDEX, formatter, followLinks);
        return blob != null ? blob : (!repository.hasConflict(location) ? null : open(repository, location, FileSource.HEAD, formatter, false));
    }

    private LfsBlob(CatFilterAccess repository, RelativePath location, @NotNull FileSource ref, @NotNull PointerFormatter formatter, boolean followLinks) {
        if (ref == null) {
            throwNullArgument(10);
        }
        if (formatter == null) {
            throwNullArgument(11);
        }
        this.repository = repository;
        this.location = location;
        this.ref = ref;
        this.formatter = formatter;
        this.followLinks = followLinks;
    }

    /**
     * Gitlinks bypass the filter and leave lfsSeen unchanged. Other reads clear it first, so a
     * true value from an earlier read cannot persist.
     */
    @Override
    @Nullable
    public Object read(@NotNull StreamConsumer consumer) throws RepositoryException {
        if (consumer == null) {
            throwNullArgument(12);
        }
        if (repository.getFileState(location, ref) == FileState.GITLINK) {
            return consumer.consume(readContent(location, ref, formatter, repository));
        } else {
            lfsSeen = false;
            return repository.readWithFilter(location, ref, followLinks, new LfsAwareCallback(this, consumer));
        }
    }

    @NotNull
    public ContentSource withIndex(int index) {
        return new LfsOffsetReader(this, index);
    }

    @NotNull
    public FileSource getLocation() {
        FileSource value = ref;
        if (value == null) {
            throwNullArgument(13);
        }
        return value;
    }

    public boolean isLfs() {
        return lfsSeen;
    }

    /**
     * Reads at most 1025 bytes, so anything longer than 1024 bytes is rejected without reading it
     * all. It returns -1 in that case, for text that does not match the pattern, and for a size
     * beyond long range. Example: a pointer ending "size 12345\n" returns 12345.
     */
    private static long parseSize(@NotNull InputStream stream) throws IOException {
        if (stream == null) {
            throwNullArgument(14);
        }
        byte[] bytes = stream.readNBytes(1025);
        if (bytes.length > 1024) {
            return -1L;
        } else {
            Matcher matcher = LFS_POINTER_PATTERN.matcher(new String(bytes, StandardCharsets.UTF_8));
            if (!matcher.matches()) {
                return -1L;
            }
            try {
                return Long.parseLong(matcher.group(1));
            } catch (NumberFormatException e) {
                return -1L;
            }
        }
    }

    /**
     * Indexes 6 and 13 are null returns and throw IllegalStateException without an argument. Other
     * indexes throw IllegalArgumentException with the parameter position; for example, index 1
     * names 3, the formatter parameter of open.
     */
    private static void throwNullArgument(int index) {
        String format;
        switch (index) {
            case 6:
            case 13:
                format = "@NotNull method must not return null";
                break;
            default:
                format = "Argument %s for @NotNull parameter must not be null";
                break;
        }

        Object[] args;
        switch (index) {
            case 6:
            case 13:
                args = new Object[0];
                break;
            default:
                args = new Object[1];
                break;
        }

        switch (index) {
            case 6:
            case 13:
                break;
            case 1:
            case 5:
            case 11:
                args[0] = "3";
                break;
            case 2:
            case 7:
            case 12:
            case 14:
                args[0] = "0";
                break;
            case 3:
            case 8:
                args[0] = "1";
                break;
            default:
                args[0] = "2";
        }

        String message = String.format(format, args);
        RuntimeException exception;
        switch (index) {
            case 6:
            case 13:
                exception = new IllegalStateException(message);
                break;
            default:
                exception = new IllegalArgumentException(message);
        }

        throw exception;
    }
}
