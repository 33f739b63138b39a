/*
 * Presents one Jenkins build status as a CommitStatus, delegating each getter to the wrapped
 * status. The description is the build number as text, and the state is mapped through
 * JenkinsStatusProvider.toStatusState.
 */
package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class JenkinsStatusItem implements CommitStatus {

  final JenkinsBuildStatus status;

  JenkinsStatusItem(JenkinsStatusProvider provider, JenkinsBuildStatus status) {
    this.status = status;
  }

  @Override
  public @NotNull String getName() {
    return status.getName();
  }

  @Override
  public @NotNull String getDescription() {
    return String.valueOf(status.getBuildNumber());
  }

  @Override
  public @Nullable CommitId getCommitId() {
    return status.getCommitId();
  }

  @Override
  public @NotNull StatusState getState() {
    // Throws BootstrapException for any result other than success, failure, pending or other.
    return JenkinsStatusProvider.toStatusState(status.getResult());
  }

  @Override
  public @Nullable Date getUpdatedAt() {
    return status.getTimestamp();
  }

  @Override
  public @NotNull String getUrl() {
    return status.getUrl();
  }
}
