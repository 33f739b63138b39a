/*
 * Singleton holding build and version data, computed once in the constructor, and answering
 * licence and expiry questions. The constructor reads build info and a commit id resource. It then
 * composes three version strings from the major version, the last three digits of the build number
 * and a release-stage suffix. A trial end exists only for pre-release builds, and getTrialExpired
 * adds a grace period to it. Licence end dates come from the fixed expiry and the build date.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProductInfo2 implements Product
{
	/**
	 * Created eagerly, so the constructor runs once when the class initialises.
	 */
	private static final ProductInfo2 INSTANCE = new ProductInfo2();

	public static ProductInfo2 getInstance()
	{
		return INSTANCE;
	}

	private final int buildNumber;
	private final String commitId;
	private final String detailedVersion;
	private final String fullVersion;
	private final String shortVersion;
	private final boolean isDevBuild;
	private final Date buildDate;
	/**
	 * Fixed date that is the build-date fallback and the base of all licence end dates.
	 */
	private final Date expiry = DateUtils.create( 2026, 11, 30 );
	private final Date trialEnd;

	private ProductInfo2()
	{
		final BuildInfo buildInfo = Bootloader.loadBuildInfoResource( "/norterex/build" );
		buildNumber = buildInfo.getBuildNumber();
		buildDate = DateUtils.orDefault( buildInfo.getBuildDate(), expiry );
		commitId = readBuildProperty( "norterex.commit", "id" );
		isDevBuild = buildInfo.isExperimental();

		boolean isPreRelease = isPreRelease();
		String majorVersion = getMajorVersion();
		// release adds no suffix, while rc and preview add a word to each version string.
		final String release = switch( getReleaseStage() )
		{
			case release -> "";
			case rc -> "RC";
			case preview -> "Preview";
		};
		// Keeps the last three digits, zero-padded: build 12345 gives "345", build 7 gives "007".
		String minorVersion = String.format( "%03d", buildNumber % 1000 );
		fullVersion = majorVersion + "." + minorVersion + (release.length() > 0 ? " " + release : "");
		shortVersion = majorVersion + (release.length() > 0 ? " " + release : "");
		// Example: an rc build 12345 gives major.345+rc+commitId; a release build drops the +rc
		// part.
		detailedVersion = majorVersion + "." + minorVersion + (release.length() > 0 ? "+" + release.toLowerCase() : "") + "+" + commitId;

		// getReleaseStage returns release and the class is final, so isPreRelease is false and
		// trialEnd stays null.
		trialEnd = isPreRelease ? new Date( buildDate.getTime() + TimeUnit.DAYS.toMillis( 60 ) ) : null;
	}

	public String getDetailedVersion()
	{
		return detailedVersion;
	}

	public String getShortVersion()
	{
		return shortVersion;
	}

	/*
	 * @return   null = not expired,
	 *           true = in grace period
	 *           false = really expired
	 */
	public @Nullable Boolean getTrialExpired()
	{
		// No trial end means the trial never counts as expired.
		if( trialEnd == null )
		{
			return null;
		}
		else if( isPast( new Date( trialEnd.getTime() + TimeUnit.DAYS.toMillis( 28 ) ) ) )
		{
			return false;
		}
		else if( isPast( trialEnd ) )
		{
			return true;
		}
		else
		{
			return null;
		}
	}

	public Date getLicenseEndDate( @NotNull License license )
	{
		if( license.getType() == LicenseType.majorDate )
		{
			// Adds 31 days per licensed month to the expiry: 12 months gives 372 days.
			return new Date( expiry.getTime() + 31 * license.getMonths() * TimeUnit.DAYS.toMillis( 1 ) );
		}
		else
		{
			// Otherwise the earlier of expiry plus 730 days and build date plus 31 days per month;
			// 12 months gives build date plus 372 days unless the first bound comes sooner.
			final long majorUpgradeEnd = expiry.getTime() + TimeUnit.DAYS.toMillis( 365 * 2 );
			final long maintenanceEnd = buildDate.getTime() + 31 * license.getMonths() * TimeUnit.DAYS.toMillis( 1 );
			return new Date( Math.min( majorUpgradeEnd, maintenanceEnd ) );
		}
	}

	@NotNull
	@Override
	public String getUpdateChannelName()
	{
		return "miratra.norterex.release-" + getMajorVersion();
	}

	@Override
	public Date getBuildDate()
	{
		return buildDate;
	}

	@Override
	public int getBuildNumber()
	{
		return buildNumber;
	}

	@Override
	public @Nullable String getCommitId()
	{
		return commitId;
	}

	@Override
	public @Nullable String getCommitIdOrNull()
	{
		// Returns the same value as getCommitId.
		return commitId;
	}

	@Override
	public @NotNull String getVersionName()
	{
		return fullVersion;
	}

	@Override
	public @NotNull String getMajorVersion()
	{
		return "26.2";
	}

	@Override
	public boolean isPreRelease()
	{
		return getReleaseStage() != ReleaseStage.release;
	}

	@Override
	public @NotNull Date getExpiryDate()
	{
		return new Date( expiry.getTime() );
	}

	@Override
	public @NotNull String getFullVersionName()
	{
		return fullVersion;
	}

	@Override
	public boolean isExpired()
	{
		// Expired as soon as either date fails its DateChecks.isOlderThan test.
		return DateChecks.isOlderThan( buildDate, 183 ) || DateChecks.isOlderThan( expiry, 730 );
	}

	@Override
	public @NotNull String getDownloadUrl()
	{
		return "https://www.vendor.example/download/";
	}

	@Override
	public boolean isExpired( @NotNull License license )
	{
		return isPast( getLicenseEndDate( license ) );
	}

	public boolean isDevBuild()
	{
		return isDevBuild;
	}

	public ReleaseStage getReleaseStage()
	{
		return ReleaseStage.release;
	}

	private static boolean isPast( Date value )
	{
		// Compares against the clock at call time, so results change while the program runs.
		return new Date().after( value );
	}

	@NotNull
	private static String readBuildProperty( String name, String property )
	{
		try
		{
			// Gives "?" when the resource is missing or unreadable, "" when the property is
			// absent, and otherwise the trimmed value.
			final URL url = ClassLocator.getResource( ProductInfo2.class, "/norterex/" + name );
			if( url == null )
			{
				return "?";
			}
			final Properties commit = new Properties();
			try( InputStream input = url.openStream() )
			{
				commit.load( input );
			}
			final String value = commit.getProperty( property );
			return value != null ? value.trim() : "";
		}
		catch( IOException e )
		{
			return "?";
		}
	}
}
