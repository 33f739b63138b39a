/*
 * Supplies the fixed label and hint texts of the conflict solver's mark-resolved question, with
 * the cancel label taken from the display helper.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** The labels of the conflict solver's questions. */
final class ConflictTexts {
    private ConflictTexts() {
    }

    @NotNull
    static String markResolved() {
        return "Mark Resolved";
    }

    @NotNull
    static String cancel() {
        return DisplayHelper.getCancelText();
    }

    @NotNull
    static String markResolvedHint() {
        return "Marking the file as resolved stages its current contents; Git then no longer lists it as conflicted.";
    }

    @NotNull
    static String externalSolverConfirmLabel() {
        // Same text as the mark-resolved button.
        return markResolved();
    }
}
