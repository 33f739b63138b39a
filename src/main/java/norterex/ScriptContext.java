package norterex;

import org.jetbrains.annotations.NotNull;

/** Where the program writes the scripts that start its helper programs. */
public final class ScriptContext {
    private final @NotNull TempFiles tempFiles;

    public ScriptContext(@NotNull TempFiles tempFiles) {
        this.tempFiles = tempFiles;
    }

    @NotNull
    public TempFiles getTempFiles() {
        return tempFiles;
    }
}
