package norterex;

import org.jetbrains.annotations.NotNull;

/** The mode a tree change reports for its file (git's mode of the entry). */
final class FileModeValue {
    @NotNull
    private final FileModeType type;

    private FileModeValue(@NotNull FileModeType type) {
        this.type = type;
    }

    @NotNull
    static FileModeValue of(@NotNull FileModeType type) {
        return new FileModeValue(type);
    }

    @NotNull
    FileModeType getType() {
        return type;
    }
}
