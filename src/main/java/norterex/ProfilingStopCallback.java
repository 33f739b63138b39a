package norterex;

/**
 * Task run by the profiling confirmation dialog; it starts recording, with heap samples when the
 * dialog option is selected.
 */
class ProfilingStopCallback extends Task {

	final ProfilingAction profiler;
	final ConfirmDialog dialog;

	ProfilingStopCallback(ProfilingAction profiler, ConfirmDialog dialog) {
		this.profiler = profiler;
		this.dialog = dialog;
	}

	@Override
	protected void run() {
		profiler.startRecording(dialog.isOptionSelected());
	}
}
