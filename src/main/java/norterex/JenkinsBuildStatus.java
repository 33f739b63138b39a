/*
 * A value holding one Jenkins build as JenkinsClient reads it from the JSON API: job name, build
 * number, built commit, result, optional start time and page URL.
 */
package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A Jenkins build of a commit: its job, number, result, start and page. */
final class JenkinsBuildStatus {
    private final @NotNull String name;
    /**
     * 0 when the build's JSON gave no numeric "number".
     */
    private final long buildNumber;
    private final @NotNull CommitId revision;
    private final @NotNull JenkinsResult result;
    /**
     * Null when the build's JSON gave no numeric "timestamp"; otherwise milliseconds since the
     * epoch.
     */
    private final @Nullable Date timestamp;
    private final @NotNull String url;

    JenkinsBuildStatus(@NotNull String name, long buildNumber, @NotNull CommitId revision, @NotNull JenkinsResult result,
                       @Nullable Date timestamp, @NotNull String url) {
        this.name = name;
        this.buildNumber = buildNumber;
        this.revision = revision;
        this.result = result;
        this.timestamp = timestamp;
        this.url = url;
    }

    /** The job's name. */
    @NotNull
    String getName() {
        return name;
    }

    long getBuildNumber() {
        return buildNumber;
    }

    /** The commit the build built. */
    @NotNull
    CommitId getRevision() {
        return revision;
    }

    /**
     * Returns the same commit as getRevision.
     */
    @NotNull
    CommitId getCommitId() {
        return revision;
    }

    @NotNull
    JenkinsResult getResult() {
        return result;
    }

    @Nullable
    Date getTimestamp() {
        return timestamp;
    }

    @NotNull
    String getUrl() {
        return url;
    }
}
