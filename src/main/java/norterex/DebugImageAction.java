package norterex;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * Debug action, priority set to off, that creates a 123 by 123 SWT image on the parent's display
 * and logs it.
 */
public class DebugImageAction extends Action2 {

	@NotNull private final ErrorReporter parent;

	public DebugImageAction(@NotNull ErrorReporter parent) {
		this.parent = parent;
		setPriority(Priority.off);
	}

	@Override
	protected void execute() {
		// Requires the parent to have a shell; Check.notNull rejects null.
		final Shell shell = Check.notNull(parent.getShell());
		final Display display = shell.getDisplay();
		final Image image = new Image(display, 123, 123);
		LoggerFactory.getLogger("norterex.debug").info(String.valueOf(image));
	}
}
