package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The program's version, build and expiry. */
public interface Product {
    @NotNull
    String getUpdateChannelName();

    Date getBuildDate();

    int getBuildNumber();

    @Nullable
    String getCommitId();

    @Nullable
    String getCommitIdOrNull();

    @NotNull
    String getVersionName();

    @NotNull
    String getMajorVersion();

    boolean isPreRelease();

    @NotNull
    Date getExpiryDate();

    @NotNull
    String getFullVersionName();

    boolean isExpired();

    @NotNull
    String getDownloadUrl();

    boolean isExpired(@NotNull License license);

    /** The version as file names written for support carry it (heap dumps, profiling recordings). */
    @NotNull
    default String getVersion() {
        return getFullVersionName();
    }

    /** The branch a development build was made from; the build information names none, so builds carry none. */
    @Nullable
    default String getBranchName() {
        return null;
    }
}
