package norterex;

import org.jetbrains.annotations.NotNull;

/** The answer to which way the two selected commits are compared: the question is asked about that diff. */
final class TargetSelectionCallback extends Task {
    @NotNull
    private final AskAiPage page;
    @NotNull
    private final AskRequest request;
    @NotNull
    private final DiffTask selection;

    TargetSelectionCallback(@NotNull AskAiPage page, @NotNull AskRequest request, @NotNull DiffTask selection) {
        this.page = page;
        this.request = request;
        this.selection = selection;
    }

    @Override
    protected void run() {
        // after the question's dialog has closed, as the Ask AI dialog closes on it
        Cleanup.asyncExec(() -> new DeferredApply(page, request, new CommitRangeDiff(selection.getResult())).accept(BaseDialog.OK), page);
    }
}
