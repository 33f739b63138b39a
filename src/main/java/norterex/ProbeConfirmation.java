/*
 * Blocks a non-UI thread until a ProbeConfirmTask completes, then returns true only for a
 * Boolean.TRUE result while the token is still not cancelled.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** Asks the user to confirm before auto-detection probes a detected executable. */
public final class ProbeConfirmation {
    public static boolean shouldProbe(
        @NotNull String agentName,
        @NotNull Path executablePath,
        @NotNull List<String> probeArguments,
        @NotNull ErrorReporter listener,
        @NotNull Control control,
        @NotNull CancelToken cancellation
    ) {
        Cleanup.assertNotUiThread();
        Boolean result = (Boolean) new ProbeConfirmTask(
            control, cancellation, agentName, executablePath, probeArguments, listener)
            .await();
        // A null result counts as false, and cancellation during the wait also gives false.
        return Boolean.TRUE.equals(result) &&
            !cancellation.isCancelled();
    }
}
