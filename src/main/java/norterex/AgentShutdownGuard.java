/*
 * Decides whether the application may close while agent processes are running. confirmExit
 * disposes the AgentManager and returns true at once when the store is idle. Otherwise it shows a
 * confirm dialog and pumps the SWT event loop until the dialog's listener clears the pending flag.
 * If exit was requested, waitForAgentsToStop asks the store to stop every agent and pumps the loop
 * again until a background progress task sees no running processes. The one-element boolean arrays
 * are the shared state between these loops and their callbacks, because lambdas and the listener
 * cannot assign the locals directly.
 */
package norterex;

import java.util.concurrent.Executor;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

public final class AgentShutdownGuard {
    @NotNull
    private final AgentRunStore agentRegistry;
    @NotNull
    private final AgentManager quitCallback;
    @NotNull
    private final Executor executor;

    /**
     * Each check passes its parameter's position to throwNullArgument, so the exception names the
     * null argument.
     */
    public AgentShutdownGuard(@NotNull AgentRunStore agentRegistry, @NotNull AgentManager quitCallback, @NotNull Executor executor) {
        if (agentRegistry == null) {
            throwNullArgument(0);
        }

        if (quitCallback == null) {
            throwNullArgument(1);
        }

        if (executor == null) {
            throwNullArgument(2);
        }

        this.agentRegistry = agentRegistry;
        this.quitCallback = quitCallback;
        this.executor = executor;
    }

    /**
     * Returns true only after the AgentManager has been disposed. A false result means the user
     * declined, or the agents were not seen to stop before the display was disposed.
     */
    public boolean confirmExit() {
        if (this.agentRegistry.isIdle()) {
            this.quitCallback.dispose();
            return true;
        } else {
            String finalVerb = Platform.isMac() ? "Quit" : "Exit";
            // Set to true by the listener's run method; it stays false if the dialog is answered
            // without that path.
            boolean[] finalExitRequested = new boolean[]{false};
            // Cleared by the listener's handleOption on any answer; the loop below waits on it.
            boolean[] finalDialogPending = new boolean[]{true};
            ErrorReporter finalErrorReporter = Cleanup.getErrorReporter();
            ConfirmDialog finalDialog = new ConfirmDialog(
                "sgAgentProcessesExit",
                finalVerb,
                "Agent processes are still running. Do you really want to " + finalVerb.toLowerCase() + " " + ProductInfo.getAppVersion() + "?",
                ProductInfo.getAppVersion() + " will stop the running Agent processes and wait for them to exit before closing.",
                "Stop Agents & " + finalVerb,
                true,
                finalErrorReporter
            );
            finalDialog.show(new ExitDialogListener(this, finalExitRequested, finalDialogPending));
            // Display.getCurrent only returns a display on the SWT UI thread, so confirmExit must
            // be called there or the loop below fails.
            Display finalDisplay = Display.getCurrent();

            // Keep the event loop running until the dialog has been answered.
            while (finalDialogPending[0] && !finalDisplay.isDisposed()) {
                // readAndDispatch returns false when no event is queued; sleep then blocks until
                // the next event instead of spinning.
                if (!finalDisplay.readAndDispatch()) {
                    finalDisplay.sleep();
                }
            }

            // The && short-circuits, so agents are stopped only when the user asked to exit.
            boolean exitConfirmed = finalExitRequested[0] && this.waitForAgentsToStop(finalErrorReporter);
            if (exitConfirmed) {
                this.quitCallback.dispose();
            }

            return exitConfirmed;
        }
    }

    private boolean waitForAgentsToStop(@NotNull ErrorReporter errorReporter) {
        if (errorReporter == null) {
            throwNullArgument(3);
        }

        // If every process is already gone after stopAll, no progress task or second event loop is
        // needed.
        this.agentRegistry.stopAll();
        if (this.agentRegistry.getRunningProcesses().isEmpty()) {
            return true;
        } else {
            boolean[] finalWaitingDone = new boolean[]{false};
            // The task polls the store every 100 ms on the executor. The callback it returns sets
            // the flag that ends the loop below.
            ProgressRunner.run((progress, context) -> {
                progress.setText("Waiting for Agent processes to stop");

                while (!this.agentRegistry.getRunningProcesses().isEmpty()) {
                    Sleeper.sleep(100L);
                }

                return ((reporter) -> {
                    finalWaitingDone[0] = true;
                });
            }, this.executor, "Stopping Agent Processes", false, true, errorReporter);

            Display finalDisplay = Display.getCurrent();

            // Keep the event loop running until all agent processes have stopped.
            while (!finalWaitingDone[0] && !finalDisplay.isDisposed()) {
                if (!finalDisplay.readAndDispatch()) {
                    finalDisplay.sleep();
                }
            }

            // Only false when the display was disposed before the task's callback ran.
            return finalWaitingDone[0];
        }
    }

    /**
     * Maps a check index to the parameter position printed in the message. Index 0 and any other
     * unlisted index fall to the default "0".
     */
    private static void throwNullArgument(int index) {
        Object[] args = new Object[1];
        String argument;
        switch (index) {
            case 1:
                argument = "1";
                break;
            case 2:
                argument = "2";
                break;
            default:
                argument = "0";
        }

        args[0] = argument;
        String format = String.format("Argument %s for @NotNull parameter must not be null", args);
        throw new IllegalArgumentException(format);
    }
}
