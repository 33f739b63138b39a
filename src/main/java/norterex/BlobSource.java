package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A work-tree file as git would store it as a blob: its entry, how its attributes say to clean it (text, ident,
 * working-tree-encoding) and its content.
 */
interface BlobSource {
    @NotNull
    BlobEntry entry();

    /** The file's "text" attribute, null if unset. */
    @Nullable
    TextMode textMode();

    /** Whether the file's "ident" attribute is set ($Id$ keywords are collapsed). */
    boolean isIdent();

    /** The file's "working-tree-encoding" attribute, null if unset. */
    @Nullable
    String workingTreeEncoding();

    /** The file's content, null if it can't be read any more. */
    @Nullable
    ContentReader reader(@Nullable Logger logger);
}
