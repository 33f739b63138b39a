/*
 * Supplies Jenkins commit statuses for a conversation's repository. create resolves a Jenkins
 * location first. loadStatuses opens a StatusClient, then, under a lock on the shared cache, takes
 * the cached JenkinsClient for the path or creates one. It loads statuses for the requested commit
 * ids and files each status under every branch ref resolved from its revision. Build results are
 * translated to StatusState by toStatusState.
 */
package norterex;

import java.nio.file.Path;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class JenkinsStatusProvider implements StatusProvider {

  private final Path repoPath;
  private final JenkinsLocation repo;

  private final @NotNull JenkinsCache config;
  private final @NotNull ServiceContext context;
  private final @NotNull CommitLabels settings;
  private final ErrorReporter listener;

  /**
   * Returns null when there are no settings, no repository, or no Jenkins location for the
   * repository. When silent is true the provider gets no error listener.
   */
  public static @Nullable JenkinsStatusProvider create(@Nullable ConversationRef settings, @NotNull JenkinsCache config, @NotNull ServiceContext context, @NotNull ErrorReporter listener, boolean silent) {
    if (settings == null) return null;

    RepositoryHandle repoPath = settings.getRepository();
    if (repoPath == null) return null;

    JenkinsLocation repo = JenkinsLocation.create(repoPath, context.getJenkinsSettings());
    if (repo == null) return null;

    return new JenkinsStatusProvider(settings.getPath(), repo, context, config, settings.getCommitLabels(), silent ? null : listener);
  }

  private JenkinsStatusProvider(Path repoPath, JenkinsLocation repo, @NotNull ServiceContext context, @NotNull JenkinsCache config, @NotNull CommitLabels settings, @Nullable ErrorReporter listener) {
    this.repoPath = repoPath;
    this.repo = repo;
    this.context = context;
    this.config = config;
    this.settings = settings;
    this.listener = listener;
  }

  @Override
  public @NotNull ChangeBatch loadStatuses(@NotNull StatusRequest result, @NotNull Set nodes, @NotNull ProgressMonitor context) throws GraphException {
    String repoUrl = UrlUtil.normalize(repo.getUrl().toString());
    // Every status the client reports is decorated with the "Jenkins" label and the normalized
    // server url.
    StatusSourceDecorator licensedSource = (commitId, statuses, status, source) -> source.decorate("Jenkins", repoUrl, commitId, statuses, status);

    StatusClient client = new StatusClient(UrlUtil.normalize(repo.getUrl().toString()), "jenkins", "Jenkins", licensedSource, this.context.getConnectionSettings(), listener);
    // An unavailable client aborts with GraphException before the cache lock is taken.
    if (!client.isAvailable()) throw new GraphException();

    // Holding the cache's monitor means client lookup and loading run one at a time across
    // providers sharing this cache.
    synchronized (config) {
      JenkinsClient repository = config.getClients().get(repoPath);
      if (repository == null) repository = JenkinsClient.create(this.context.getSettingsStore());

      StatusMap builder = StatusMap.create();

      Function refBuilder = result.getRefResolver();
      // Collecting into a set drops duplicate commit ids when several tips share a commit.
      Set commitsSet = result.getCommits()
        .stream()
        .map(StatusRequest.Tip::getCommitId)
        .collect(Collectors.toSet());

      repository.loadStatuses(repo, client, commitsSet, settings, context).forEach(status -> {
        // A status goes into the map once per resolved ref. If the resolver returns an empty set,
        // the status is dropped.
        for (BranchRef2 ref : (Set<BranchRef2>) refBuilder.apply(status.getRevision())) {
          builder.put(ref, new JenkinsStatusItem(this, status));
        }
      });

      // The second map of the batch is always empty.
      return new ChangeBatch(builder, StatusMap.create());
    }
  }

  /**
   * Maps the four known Jenkins results one-to-one; any other value throws BootstrapException.
   */
  static StatusState toStatusState(@NotNull JenkinsResult status) {
    if (status == JenkinsResult.success) {
      return StatusState.success;
    } else if (status == JenkinsResult.failure) {
      return StatusState.failure;
    } else if (status == JenkinsResult.pending) {
      return StatusState.pending;
    } else if (status == JenkinsResult.other) {
      return StatusState.other;
    } else  {
      throw new BootstrapException();
    }
  }
}
