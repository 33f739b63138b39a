package norterex;

import org.jetbrains.annotations.Nullable;

/** What was known of a working tree file when a conflict solver side was loaded from it. */
public final class FileInfo {
    // the encoding the repository's config names for its files (gui.encoding), if any
    @Nullable
    final String encoding;

    FileInfo(@Nullable String encoding) {
        this.encoding = encoding;
    }
}
