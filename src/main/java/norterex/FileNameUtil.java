package norterex;

import org.jetbrains.annotations.NotNull;

/** File name helpers. */
public final class FileNameUtil {
    private FileNameUtil() {
    }

    /** The index of the dot that starts the extension of the file name, or -1 if it has none. */
    public static int indexOfExtension(@NotNull String name) {
        int dot = name.lastIndexOf('.');
        int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return dot > separator ? dot : -1;
    }
}
