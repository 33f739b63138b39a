/*
 * A closeable notification about preference changes that need a restart. Its single action is
 * labelled "Restart" when a launcher exists and "Exit" otherwise, because the restart action exits
 * the process even without a launcher. Choosing the action calls reset.
 */
package norterex;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;

class RestartPreference extends Notification {

	final Restarter restarter;

	RestartPreference(Restarter restarter, String categoryID, String iconTemplateName, String iconColorText, String heading, Severity severity, Image icon, boolean closeable, Notifier notifier) {
		super(categoryID, iconTemplateName, iconColorText, heading, severity, icon, closeable, notifier);
		this.restarter = restarter;
	}

	@Override
	public void populateOptions(@NotNull DataWriter dataWriter, @NotNull ActionList actionList) {
		final String name = ProductInfo.getAppVersion();
		dataWriter.append("Some preferences options have been changed which will only be applied after restarting " + name + ".");
		if (restarter.isReady()) {
			actionList.addAction("Restart " + name, "restart");
		} else {
			actionList.addAction("Exit " + name, "restart");
		}
	}

	@Override
	public void onAction(@NotNull String action) {
		// Both labels use the same "restart" id, so either one triggers reset.
		if (action.equals("restart")) {
			restarter.reset();
		}
	}
}
