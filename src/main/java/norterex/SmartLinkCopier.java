/*
 * Copies a SmartLink either through the privacy dialog or directly. The dialog appears only when
 * requested and the smartLinkPrivacy preference is true or unset; preferences, settings and error
 * reporter must then be non-null. Otherwise the generator runs once with the settings' options, or
 * with both off when settings are null, and the callback gets the text.
 */
package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SmartLinkCopier
{
	public static void copy(boolean showPrivacyDialog, @Nullable RepoSettings repositorySettings, @Nullable Preferences preferences, @Nullable ErrorReporter errorReporter, @NotNull SmartLinkGenerator generator, @NotNull Consumer callback) {
		if (showPrivacyDialog && Check.notNull(preferences).getBoolean("smartLinkPrivacy", true)) {
			LazyRef linkHolder = new LazyRef<>();
			SmartLinkPrivacyDialog dlg = new SmartLinkPrivacyDialog(Check.notNull(repositorySettings), Check.notNull(errorReporter), generator, linkHolder);
			dlg.show(new CopyPrivacyTask(preferences, dlg, callback, linkHolder));
		} else {
			String generatedLink = generator.generateSmartLink(repositorySettings != null ? new LinkOptions(repositorySettings.isIncludeUrl(), repositorySettings.isIncludeMessage()) : new LinkOptions(false, false));
			callback.accept(generatedLink);
		}
	}
}
