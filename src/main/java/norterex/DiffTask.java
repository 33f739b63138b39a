package norterex;

import org.jetbrains.annotations.NotNull;

/** Asks which way two selected commits that are not parent and child are compared for an annotation. */
final class DiffTask extends ConfirmDialog {
    @NotNull
    private final CommitDiff diff;

    DiffTask(@NotNull String configName, @NotNull CommitDiff diff, @NotNull ErrorReporter errorReporter) {
        super("sgAiCommitAnnotatorPair", "Annotate Commits",
              "Annotate the change from " + CommitLabels.format(diff.getParent().getId()) + " to " + CommitLabels.format(diff.getCommit().getId())
              + " with '" + configName + "'?",
              "The two selected commits are not parent and child.", "Compare the other way round", "Annotate", false, errorReporter);
        this.diff = diff;
    }

    /** The compared commits as the user chose. */
    @NotNull
    CommitDiff getResult() {
        return isOptionSelected() ? diff.swapped() : diff;
    }
}
