package norterex;

import org.jetbrains.annotations.NotNull;

/** The answer to "Overwrite Ask AI note?": Overwrite asks the question, its answer replacing the commits' notes. */
final class OverwriteNoteCallback extends Task {
    @NotNull
    private final AskAiPage page;
    @NotNull
    private final AskRequest request;
    @NotNull
    private final AskTarget target;

    OverwriteNoteCallback(@NotNull AskAiPage page, @NotNull AskRequest request, @NotNull AskTarget target) {
        this.page = page;
        this.request = request;
        this.target = target;
    }

    @Override
    protected void run() {
        page.startRequest(request, target);
    }
}
