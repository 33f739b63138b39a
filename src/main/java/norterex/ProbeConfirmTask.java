/*
 * AsyncTask that decides whether a detected executable may be probed, completing with a Boolean
 * that ProbeConfirmation awaits.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.widgets.Control;

/**
 * Asks the user before auto-detection runs a detected executable with the probe
 * arguments; declining, cancellation or a disposed control skips the probe.
 */
class ProbeConfirmTask extends AsyncTask {

    final Control control;
    final CancelToken cancellation;
    final String agentName;
    final Path executablePath;
    final List<String> probeArguments;
    final ErrorReporter listener;

    ProbeConfirmTask(
        Control control, CancelToken cancellation, String agentName, Path executablePath,
        List<String> probeArguments, ErrorReporter listener) {
        this.control = control;
        this.cancellation = cancellation;
        this.agentName = agentName;
        this.executablePath = executablePath;
        this.probeArguments = probeArguments;
        this.listener = listener;
    }

    @Override
    protected void showPrompt() {
        // A disposed control or a cancelled token completes false at once, so no dialog is shown.
        if (control.isDisposed() || cancellation.isCancelled()) {
            complete(false);
            return;
        }
        new ConfirmDialog(
            "sgAgentAutoDetectProbeConfirm",
            agentName + " Auto-Detection",
            "Probe the detected executable?",
            "NorteRex found:\n\n" + executablePath +
                "\n\nProbing executes this file with the arguments:\n\n" +
                String.join(" ", probeArguments) +
                "\n\nOnly probe an executable you trust.",
            "Probe",
            false,
            listener).show(this);
    }

    @Override
    protected void shouldRun() {
        complete(!control.isDisposed() && !cancellation.isCancelled());
    }
}
