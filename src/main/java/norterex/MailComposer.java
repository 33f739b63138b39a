package norterex;

import java.util.concurrent.Executor;

import org.eclipse.swt.program.Program;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Opens a new mail in the user's mail program: to the address {@link #getTitle} gives, with {@link #getBody} as subject. */
abstract class MailComposer {
    @NotNull private final Executor executor;

    protected MailComposer(@NotNull Executor executor) {
        this.executor = executor;
    }

    protected abstract String getTitle();

    @Nullable
    protected abstract String getBody();

    public void compose(@NotNull ErrorReporter reporter) {
        String address = getTitle();
        String href = MailRef.createMailHref(address, getBody());
        executor.execute(() -> Cleanup.asyncExec(() -> {
            if (!Program.launch(href)) {
                ErrorDialogs.showError("sendMail", "Send Mail", "No mail program could be started to write to " + address + ".", null, false, reporter);
            }
        }));
    }
}
