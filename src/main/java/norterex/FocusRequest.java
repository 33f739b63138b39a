/*
 * Moves keyboard focus to a control. It does so at once if the control's shell is the active one
 * according to ShellHistory, or otherwise the next time that shell is activated. A pending request
 * lives as a one-shot Activate listener stored under the shell data key activationListener, so
 * requests made here keep at most one per shell, and a second request only retargets it. The
 * listener removes itself on the first activation and skips a control disposed in the meantime.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public final class FocusRequest implements Listener {

	private static final Logger log = LoggerFactory.getLogger("q.focus");

	private Control control;

	/**
	 * Must run on the SWT thread and returns early if the control already has focus. Throws
	 * ConsistencyException when an object of another type occupies the data key.
	 */
	public static void requestFocus(@NotNull Control control) {
		Cleanup.assertEdt();
		if (control.getDisplay().getFocusControl() == control) {
			return;
		}

		final Shell activeShell = ShellHistory.getActiveShell();
		final Shell shell = control.getShell();
		if (activeShell == shell) {
			log.trace("Shell is already active - set focus to " + control);
			control.setFocus();
		} else {
			log.debug("Requesting focus in inactive shell " + shell + " to " + control);
			final Object listenerObj = shell.getData("activationListener");
			if (listenerObj != null && !(listenerObj instanceof FocusRequest)) {
				throw new ConsistencyException("unexpected listener");
			}
			final FocusRequest listener = (FocusRequest) listenerObj;
			if (listener != null) {
				log.debug("Focus request alread pending for " + shell);
				listener.control = control;
			} else {
				final FocusRequest l = new FocusRequest(control);
				shell.setData("activationListener", l);
				shell.addListener(SWT.Activate, l);
			}
		}
	}

	private FocusRequest(@NotNull Control control) {
		this.control = control;
	}

	@Override
	public void handleEvent(Event event) {
		final Shell shell = (Shell) event.widget;
		// Clears the data key and listener before focusing, so a later request installs a fresh
		// listener.
		shell.setData("activationListener", null);
		shell.removeListener(SWT.Activate, this);
		if (this.control.isDisposed()) {
			return;
		}
		log.debug("Shell " + shell + " became active, requesting focus to " + control);
		this.control.setFocus();
	}

}
