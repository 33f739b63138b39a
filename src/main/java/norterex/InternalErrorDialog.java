/*
 * Base for internal-error dialogs that close only while the Ignore checkbox is ticked. Otherwise
 * the exit button is the way out, and it runs all cleanup and then shuts down tasks.
 */
package norterex;

import org.eclipse.swt.widgets.Button;
import org.jetbrains.annotations.NotNull;

public abstract class InternalErrorDialog extends BaseDialog {

	protected final Checkbox ignoreButton;
	protected final Action2 exitButton;

	protected InternalErrorDialog(int dialogFlags, @NotNull String title, boolean ignoreError, ErrorReporter errorReporter) {

		super(dialogFlags | 0x10000, title, errorReporter);

		setHeading("Internal Error");

		this.ignoreButton = new Checkbox(this, "Ignore (Dangerous)", -1);
		this.ignoreButton.setSelected(ignoreError);

		this.exitButton = new ExitButton(this, "Just Exit");
	}

	@Override
	protected void handleClose(int option) {

		// While Ignore is unticked, close requests are refused and the dialog stays open.
		if (!ignoreButton.isSelected()) {
			return;
		}

		super.handleClose(option);
	}

	public void disableIgnoreOption() {

		// Development builds keep whatever ignore choice was made.
		if (BootFlags.DEVELOPMENT) {
			return;
		}

		this.ignoreButton.setSelected(false);
	}

	protected Button createExitButton(ButtonBar bar) {
		return bar.addButton(exitButton, ButtonRole.AFFIRMATION);
	}

	protected void shutdown() {

		Cleanup.runAll();

		Tasks.shutdown();
	}
}
