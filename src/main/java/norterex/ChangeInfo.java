/*
 * Read-only view of one change: its path and name, binary, symlink and directory flags, an
 * optional sign mode and tracked file, and a match test against a rich-text sink.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for reading change information.
 */
public interface ChangeInfo {

    boolean isBinary();

    boolean isSymlink();

    @Nullable
    SignMode getFormat();

    boolean isDirectory();

    @NotNull
    String getPath();

    @NotNull
    String getName();

    @Nullable
    TrackedFile getFileState();

    boolean matches(@NotNull RichTextSink writer);

    boolean isActive();

}
