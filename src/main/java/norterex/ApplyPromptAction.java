package norterex;

import org.jetbrains.annotations.NotNull;

/** A stored question of the Ask AI dialog's Prompts menu: puts it and its options back into the dialog. */
final class ApplyPromptAction extends Action2 {
    @NotNull
    private final AskAiPage page;
    @NotNull
    private final AskRequest request;

    ApplyPromptAction(@NotNull AskAiPage page, @NotNull String title, @NotNull AskRequest request) {
        super(title);
        this.page = page;
        this.request = request;
    }

    @Override
    protected void execute() {
        page.loadRequest(request);
    }
}
