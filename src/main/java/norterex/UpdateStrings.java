/*
 * Supplies the fixed English texts of the update feature. The two localized getters pass the
 * matching text through DisplayHelper.format.
 */
package norterex;

import java.text.DateFormat;
import java.util.Date;

public class UpdateStrings {

	public static String getLocalizedCheckForNewVersion() {
		return DisplayHelper.format(getCheckForNewVersion());
	}

	public static String getLocalizedCheckForLatestBuild() {
		return DisplayHelper.format(getCheckForLatestBuild());
	}

	public static String getCheckForNewVersion() {
		return "Check for New Version";
	}

	public static String getCheckForLatestBuild() {
		return "Check for Latest Build";
	}

	/**
	 * Tooltip text matches the menu label.
	 */
	public static String getCheckForNewVersionTooltip() {
		return "Check for New Version";
	}

	/**
	 * The caller's DateFormat decides the locale and style of the date shown.
	 */
	public static String getLastCheckMessage(Date checkDate, DateFormat dateFormat) {
		return "The last check was performed on " + dateFormat.format(checkDate) + ".";
	}

	public static String getAutoDownloadLabel() {
		return "Automatically download program updates";
	}

	public static String getDownloadLatestBuildPrompt() {
		return "Do you want to download the latest build?";
	}

	public static String getLatestBuildWarning() {
		return "Only use the latest build if requested by the support team.";
	}

	public static String getLatestBuildButton() {
		return "Get Latest Build";
	}

	public static String getUpgradeLabel() {
		return "Upgrade";
	}

}
