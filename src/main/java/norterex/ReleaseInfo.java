/*
 * Read-only details of one release: version, build number, optional notes, download location, date
 * and whether it is mandatory.
 */
package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ReleaseInfo {

	@NotNull
	String getVersion();

	int getBuildNumber();

	@Nullable
	String getReleaseNotes();

	@NotNull
	String getDownloadUrl();

	@NotNull
	Date getReleaseDate();

	boolean isMandatory();

}
