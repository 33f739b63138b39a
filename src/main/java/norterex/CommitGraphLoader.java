/*
 * Keeps a two-sided SidePair state for a repository. One side is built from a loaded change batch
 * and the other from the remote's data and the user's pull requests. Each create method builds one
 * fresh side and carries the other side over from the previous SidePair. mergeStates combines two
 * states side by side, keeping the newer entry on each side.
 */
package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CommitGraphLoader extends PairStateLoader {

  /**
   * A null repository maps to a null ref; otherwise the conversion is left to RemoteRepository.
   */
  public static @Nullable RepoUrl toLocalRef(@Nullable RemoteRepository object) {
    if (object == null) return null;
    return RemoteRepository.toRepoUrl(object);
  }

  /**
   * These three object types are the ones SidePair.createRefPair passes to every RefPair.
   */
  static final RelativePath COMMIT_TYPE = RelativePath.of("commit");
  static final RelativePath TREE_TYPE = RelativePath.of("tree");
  static final RelativePath BLOB_TYPE = RelativePath.of("blob");

  private final PullRequestSource source;
  private final ErrorReporter repository;

  CommitGraphLoader(ConversationRef repoPath, PullRequestSource source, ErrorReporter repository) {
    super(repoPath, source.getStorageKey());

    this.source = source;
    this.repository = repository;
  }

  @Override
  public PairState mergeStates(@NotNull PairState newState, @NotNull PairState delta) {
    // If either argument is not a SidePair, the result is a pair with both sides null.
    if (newState instanceof SidePair && delta instanceof SidePair) {
      SidePair state = Check.notNull((SidePair) newState);
      SidePair newDelta = Check.notNull((SidePair) delta);
      // Each side keeps the entry with the higher id
      LeftEntry rawLeft = newDelta.left != null &&
        (state.left == null || state.left.getId() <= newDelta.left.getId()) ?
        newDelta.left : state.left;

      // On equal ids the delta's entry wins, and a null delta side keeps the existing side. For
      // example, state right id 7 and delta right id 7 gives the delta's entry.
      RightEntry newRight = newDelta.right != null &&
        (state.right == null || state.right.getId() <= newDelta.right.getId()) ?
        newDelta.right : state.right;

      return new SidePair(rawLeft, newRight);
    }
    return new SidePair(null, null);
  }

  @Override
  protected @Nullable PairState createLeftState(long limit, @Nullable PairState previousState) throws RepositoryException {
    // A null or non-SidePair previous state yields null, so this side is only built on top of an
    // existing pair.
    if (!(previousState instanceof SidePair)) return null;
    RemoteData remoteData = source.getRemoteData();
    if (remoteData == null) return null;
    RepositoryData data = remoteData.getRepositoryData();
    Remote remote = data.getRemote();
    UserPullRequests userPullRequests = remoteData.getUserPullRequests();
    if (userPullRequests == null) return null;
    // The limit becomes the new entry's id, which mergeStates later compares. The host type is
    // always github.
    RightEntry right = new RightEntry(
      limit,
      (RepositoryId)data.getRepository().getId(),
      ((HostedRepository)userPullRequests.getRepository()).getId(),
      userPullRequests.getUser(),
      userPullRequests.getPullRequests(),
      HostType.github,
      remote);

    // The existing left side is carried over unchanged.
    LeftEntry left = Check.notNull((SidePair) previousState).left;
    return new SidePair(left, right);
  }

  @Override
  public @Nullable PairState createRightState(long limit, @Nullable PairState previousState) throws RepositoryException {

    // Fails unless called off the UI thread.
    Cleanup.assertNotUiThread();

    ChangeBatch status = source.load(target, repository);
    if (status == null) return null;

    RepositoryData data = ((RepositoryDataHolder)status.first).getData();
    RepoUrl localRef = toLocalRef((RemoteRepository)data.getHostRepository());
    // The new entry starts with no substitutions. SidePair.withSubstitutions later builds a
    // replacement that carries a map.
    LeftEntry left = new LeftEntry(
      limit,
      localRef,
      data.getRepository(),
      Map.of());

    // The previous right side is reused only when the previous state is a SidePair; otherwise the
    // right side is null.
    RightEntry right = (previousState instanceof SidePair ? ((SidePair) previousState).right : null);

    return new SidePair(left, right);
  }
}
