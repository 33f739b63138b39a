package norterex;

import org.jetbrains.annotations.NotNull;

/** The Rebase item's toolbar label and tooltip. */
final class RebaseTexts {
    private RebaseTexts() {
    }

    @NotNull
    static String getLabel() {
        return "Rebase";
    }

    @NotNull
    static String getTooltip() {
        return "Rebase the current branch onto another branch.";
    }
}
