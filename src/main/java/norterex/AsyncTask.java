package norterex;

import java.util.concurrent.CompletableFuture;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Asks the user from a background thread: the dialog opens on the UI thread and the caller waits for its answer. */
public abstract class AsyncTask implements IntConsumer {
    private final CompletableFuture<Object> answer = new CompletableFuture<>();

    /** Opens the dialog the factory creates and waits until it closes; the dialog if it was confirmed, else null. */
    @Nullable
    public static <T extends WindowHandle> T runModal(@NotNull Supplier<T> factory) {
        Cleanup.assertNotUiThread();
        final CompletableFuture<T> result = new CompletableFuture<>();
        Cleanup.asyncExec(() -> {
            final T dialog = factory.get();
            dialog.show(option -> result.complete(option == Task.CANCEL ? null : dialog));
        });
        return result.join();
    }

    /** Opens the dialog the factory creates and shows on the UI thread, and waits until it closes; true if it was confirmed. */
    public static boolean of(@NotNull Supplier<? extends WindowHandle> factory) {
        Cleanup.assertNotUiThread();
        final CompletableFuture<Boolean> result = new CompletableFuture<>();
        Cleanup.asyncExec(() -> factory.get().setCallback(option -> result.complete(option == ConfirmDialog.CONFIRMED)));
        return result.join();
    }

    /** Shows the prompt on the UI thread and waits for the value it completes with. */
    @Nullable
    public final Object await() {
        Cleanup.asyncExec(this::showPrompt);
        return answer.join();
    }

    /** Opens the prompt on the UI thread; the prompt's listener is this task. */
    protected abstract void showPrompt();

    /** Called on the UI thread when the user confirmed the prompt. */
    protected abstract void shouldRun();

    protected final void complete(@Nullable Object value) {
        answer.complete(value);
    }

    /** The prompt's answer: confirmed goes on to {@link #shouldRun}, anything else completes with null. */
    @Override
    public final void accept(int option) {
        if (option == ConfirmDialog.CONFIRMED) {
            shouldRun();
        } else {
            complete(null);
        }
    }
}
