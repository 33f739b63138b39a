package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The hosting provider's side of a repository's pull-request state, read at a load (its id: later loads have higher
 * ids): the repository and the one its pull requests target, the signed-in user, the pull requests, the provider's kind
 * and the remote of the repository on it.
 */
class RightData {
    private final long id;
    @NotNull
    private final RepositoryId repositoryId;
    @NotNull
    private final RepositoryId targetId;
    @NotNull
    private final HostUser user;
    @NotNull
    private final List pullRequests;
    @NotNull
    private final HostType hostType;
    @NotNull
    private final Remote remote;

    RightData(long id, @NotNull RepositoryId repositoryId, @NotNull RepositoryId targetId, @NotNull HostUser user, @NotNull List pullRequests,
              @NotNull HostType hostType, @NotNull Remote remote) {
        this.id = id;
        this.repositoryId = repositoryId;
        this.targetId = targetId;
        this.user = user;
        this.pullRequests = pullRequests;
        this.hostType = hostType;
        this.remote = remote;
    }

    long getId() {
        return id;
    }

    @NotNull
    HostUser getUser() {
        return user;
    }

    @NotNull
    List getPullRequests() {
        return pullRequests;
    }

    @NotNull
    HostType getHostType() {
        return hostType;
    }

    @NotNull
    Remote getRemote() {
        return remote;
    }
}
