package norterex;

import org.jetbrains.annotations.NotNull;

/** The Merge item's toolbar label and tooltip. */
final class MergeTexts {
    private MergeTexts() {
    }

    @NotNull
    static String getLabel() {
        return "Merge";
    }

    @NotNull
    static String getTooltip() {
        return "Merge a branch into the current branch.";
    }
}
