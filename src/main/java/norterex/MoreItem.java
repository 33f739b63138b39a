/*
 * A placeholder entry standing for further items not listed individually. All boolean flags are
 * false, the format and file state are null, and matches always returns false.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class MoreItem implements ChangeInfo {
    @Override
    public boolean isBinary() {
        return (false);
    }

    @Override
    public boolean isSymlink() {
        return (false);
    }

    @Nullable
    @Override
    public SignMode getFormat() {
        return (null);
    }

    @Override
    public boolean isDirectory() {
        return (false);
    }

    @Override
    public boolean isActive() {
        return (false);
    }

    @NotNull
    @Override
    public String getPath() {
        return ("<More>");
    }

    @NotNull
    @Override
    public String getName() {
        // The name is the path prefixed with U+FFFF, the highest char value, so a plain string
        // comparison orders it after names that begin with lower characters.
        return ("\uFFFF" + getPath());
    }

    @Override
    public boolean matches(@NotNull RichTextSink writer) {
        return false;
    }

    @Nullable
    @Override
    public TrackedFile getFileState() {
        return (null);
    }
}
