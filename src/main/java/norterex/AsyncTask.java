package norterex;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Asks the user from a background thread: the dialog opens on the UI thread and the caller waits for its answer. */
public abstract class AsyncTask {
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
}
