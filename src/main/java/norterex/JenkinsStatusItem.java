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
    String name = status.getName();
    return name;
  }

  @Override
  public @NotNull String getDescription() {
    String description = String.valueOf(status.getBuildNumber());
    return description;
  }

  @Override
  public @Nullable CommitId getCommitId() {
    return status.getCommitId();
  }

  @Override
  public @NotNull StatusState getState() {
    StatusState state = JenkinsStatusProvider.toStatusState(status.getResult());
    return state;
  }

  @Override
  public @Nullable Date getUpdatedAt() {
    return status.getTimestamp();
  }

  @Override
  public @NotNull String getUrl() {
    String url = status.getUrl();
    return url;
  }
}
