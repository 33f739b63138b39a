/*
 * Right-side entry of a SidePair, holding the id, the repository and target ids, the user, the
 * pull request list, the host type and the remote. All of this state is held by RightData.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RightEntry extends RightData {
  RightEntry(
    long l,
    @NotNull RepositoryId repositoryId,
    @NotNull RepositoryId targetId,
    @NotNull HostUser user,
    @NotNull List assignedList,
    @NotNull HostType hostType,
    @NotNull Remote loginData) {
    super(l, repositoryId, targetId, user, assignedList, hostType, loginData);
  }
}
