/*
 * Holds process-wide application details that init sets once, plus an optional user email that any
 * non-empty value replaces. The getters return whatever init stored, so they yield null until init
 * has run.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProductInfo {

	private static String appName;

	private static String appVersion;

	private static String appHome;

	private static String appBuild;

	private static String contactEmail;

	@Nullable
	private static String userEmail;

	@NotNull
	public static String getAppVersion() {

		String version = appVersion;

		return version;
	}

	@NotNull
	public static String getAppName() {

		String name = appName;

		return name;
	}

	@NotNull
	public static String getAppHome() {

		String home = appHome;

		return home;
	}

	@NotNull
	public static String getContactEmail() {

		String email = contactEmail;

		return email;
	}

	public static void init(
			@NotNull String name,
			@NotNull String version,
			@NotNull String home,
			@NotNull String build,
			@NotNull String contactEmail
	) {

		// Every field must still be unset, so a second init call fails these checks.
		Check.isTrue(appName == null);
		Check.isTrue(appVersion == null);
		Check.isTrue(appHome == null);
		Check.isTrue(appBuild == null);
		Check.isTrue(ProductInfo.contactEmail == null);

		appName = name;
		appVersion = version;
		appHome = home;
		appBuild = build;
		ProductInfo.contactEmail = contactEmail;
	}

	@Nullable
	public static String getUserEmail() {
		return userEmail;
	}

	public static void setUserEmail(@NotNull String email) {

		// Empty input leaves the earlier email in place.
		if (!Strings.isNotEmpty(email)) {
			return;
		}

		userEmail = email;
	}

	public static boolean isRealEmail(@Nullable String email) {
		// Rejects empty values and addresses matching the listed no-reply patterns.
		return Strings.isNotEmpty(email) &&
				!email.endsWith(".noreply.gitee.com") &&
				!email.endsWith(".noreply.github.com") &&
				!email.equals("no-reply@gmail.com");
	}
}
