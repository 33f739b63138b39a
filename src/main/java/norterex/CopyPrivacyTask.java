/*
 * Finishes a SmartLink copy after the privacy dialog. It saves whether the dialog should appear
 * next time, then passes the link last held in the shared holder to the callback.
 */
package norterex;

import java.util.function.Consumer;

class CopyPrivacyTask extends Task
{
	final Preferences preferences;

	final SmartLinkPrivacyDialog dialog;

	final Consumer callback;

	final LazyRef linkHolder;

	CopyPrivacyTask(Preferences preferences, SmartLinkPrivacyDialog dialog, Consumer callback, LazyRef linkHolder) {
		this.preferences = preferences;
		this.dialog = dialog;
		this.callback = callback;
		this.linkHolder = linkHolder;
	}

	@Override
	protected void run() {
		this.preferences.putBoolean("smartLinkPrivacy", !this.dialog.isDontShowAgain());
		this.callback.accept(this.linkHolder.get());
	}
}
