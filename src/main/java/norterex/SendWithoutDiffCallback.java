package norterex;

import org.jetbrains.annotations.NotNull;

/** The answer to "Send prompt without the diff?": Send asks the question as it is. */
final class SendWithoutDiffCallback extends Task {
    @NotNull
    private final AskAiPage page;
    @NotNull
    private final AskRequest request;

    SendWithoutDiffCallback(@NotNull AskAiPage page, @NotNull AskRequest request) {
        this.page = page;
        this.request = request;
    }

    @Override
    protected void run() {
        page.submit(request);
    }
}
