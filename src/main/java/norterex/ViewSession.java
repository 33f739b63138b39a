package norterex;

import org.jetbrains.annotations.NotNull;

/** The compare settings of a changes view, which its model compares with. */
public class ViewSession {
    @NotNull
    private final CompareOptions compareOptions;
    @NotNull
    private final DiffSettings moveDetection;

    public ViewSession(@NotNull CompareOptions compareOptions, boolean moveDetection) {
        this.compareOptions = compareOptions;
        this.moveDetection = new DiffSettings(moveDetection);
    }

    @NotNull
    public CompareOptions getCompareOptions() {
        return compareOptions;
    }

    /** Whether blocks moved within the file are detected. */
    @NotNull
    public DiffSettings getMoveDetection() {
        return moveDetection;
    }
}
