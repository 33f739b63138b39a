package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class holds the build information of the application.
 */
public class BuildInfo {
    
    /**
     * The build number.
     */
    private final int buildNumber;
    
    /**
     * The build date.
     */
    private final Date buildDate;
    
    /**
     * <code>true</code> if this is an experimental build.
     */
    private final boolean experimental;
    
    /**
     * The display version or <code>null</code>.
     */
    private final String displayVersion;
    
    BuildInfo(@Nullable Integer buildNumber, @NotNull Date buildDate, boolean experimental, @Nullable String displayVersion) {
        this.buildNumber = buildNumber != null ? buildNumber : 0;
        this.buildDate = buildDate;
        this.experimental = experimental;
        this.displayVersion = displayVersion;
    }

    /**
     * Appends the running build to a window title: its version and, for an experimental build, its number and date.
     */
    public static void appendBuildInfo(@NotNull DateFormatter formatter, @NotNull StringBuilder builder) {
        final ProductInfo2 product = ProductInfo2.getInstance();
        builder.append(' ').append(product.getFullVersionName());
        if (product.isDevBuild()) {
            builder.append(" (build ").append(product.getBuildNumber()).append(", ")
                    .append(formatter.format(product.getBuildDate())).append(')');
        }
    }

    public int getBuildNumber() {
        return this.buildNumber;
    }

    @NotNull
    public Date getBuildDate() {
        return this.buildDate;
    }

    public boolean isExperimental() {
        return this.experimental;
    }

    @Nullable
    public String getDisplayVersion() {
        return this.displayVersion;
    }
}
