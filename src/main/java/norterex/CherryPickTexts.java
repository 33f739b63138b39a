/*
 * Fixed label and tooltip text of the Cherry-Pick item, each returned as a constant literal.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** The Cherry-Pick item's toolbar label and tooltip. */
final class CherryPickTexts {
    private CherryPickTexts() {
    }

    @NotNull
    static String getLabel() {
        return "Cherry-Pick";
    }

    @NotNull
    static String getTooltip() {
        return "Apply the changes of the selected commits to the current branch.";
    }
}
