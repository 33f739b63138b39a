/*
 * Action that disposes the FileMonitor2 given to its constructor each time it is executed.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Calls {@link FileMonitor2#dispose()}.
 */
public class DelegatingAction extends Action2 {

	private final FileMonitor2 action;

	public DelegatingAction(@NotNull FileMonitor2 action) {
		this.action = action;
	}

	@Override
	protected void execute() {
		action.dispose();
	}
}
