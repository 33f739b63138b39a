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
}
