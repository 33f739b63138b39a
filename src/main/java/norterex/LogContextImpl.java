/*
 * Holds one log's fixed inputs, set once in the constructor, and its load state in non-final
 * package-private fields that other code in the package can assign. Getters of that mutable state
 * are synchronized on the instance. The head, ref labels and meta info are read through from the
 * LogLayout on each call.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class LogContextImpl implements LogContext {

  final RelativePath repository;
  @Nullable
  final CommitId headRef;
  @Nullable
  private final CommitId remoteRef;
  private final CommitId tagRef;
  final LogData options;
  final LogLayout graphData;
  private final List<CommitId> extraRefs;
  final CommitSourceImpl commitSource;
  final LogStore logStore;

  final GitFlowSettings filter;
  final RepoLogOptions logOptions;
  final LogState state;

  /**
   * Mutable state from here on; the synchronized getters read it under this object's monitor.
   */
  ConversationRef layout;
  GraphLayout2 selection;
  boolean loaded;
  LogLoadResult commitList;
  boolean partial;
  @Nullable
  BranchTracker branchTracker;
  @Nullable
  ErrorInfo pending;
  @NotNull
  GraphSettings2 error;


  /**
   * Builds the first settings snapshot from conf, with empty shown, ignored and excluded refs, the
   * default ref filter, and priority and limit 0. The config's hidden refs become the snapshot's
   * commit ids, which createFilter treats as tips.
   */
  LogContextImpl(@NotNull ConversationRef layout, @NotNull RelativePath repository, @Nullable CommitId headRef,
                 @Nullable CommitId remoteRef, @Nullable CommitId tagRef, @NotNull LogData options,
                 @NotNull LogLayout graphData, @NotNull GraphConfig conf, List<CommitId> extraRefs, @NotNull RenameTracking sortOrder, LogStore logStore, CommitSourceImpl commitSource, @Nullable GitFlowSettings filter, @NotNull RepoLogOptions logOptions) {

    this.repository = repository;
    this.headRef = headRef;
    this.remoteRef = remoteRef;
    this.tagRef = tagRef;
    this.options = options;
    this.graphData = graphData;
    this.extraRefs = extraRefs;
    this.logStore = logStore;
    this.commitSource = commitSource;
    this.filter = filter;
    this.logOptions = logOptions;
    state = new LogState();

    this.layout = layout;
    this.error = new GraphSettings2(
        ShownRefs.empty(),
        Collections.emptySet(),
        Collections.emptySet(),
        Collections.emptySet(),
        CommitSetFactory.DEFAULT,
        conf.getLayout(),
        sortOrder,
        conf.isShowHidden(),
        conf.getNodeFilter(),
        conf.getLabelStyle(),
        conf.getMode(),
        conf.getHiddenRefs(),
        0,
        0
    );
  }

  @Override
  @NotNull
  public RelativePath getRepository() {
    return repository;
  }

  @Override
  @Nullable
  public CommitId getBranchRef() {
    return tagRef;
  }

  @Override
  @NotNull
  public List<CommitId> getExtraRefs() {
    // A read-only view, not a copy: changes to the list given to the constructor still show
    // through.
    return Collections.unmodifiableList(extraRefs);
  }

  @Override
  @NotNull
  public CommitSource getCommitSource() {
    return commitSource;
  }

  @Override
  @NotNull
  public LogData getOptions() {
    return options;
  }

  @Override
  @Nullable
  public CommitId getHeadRef() {
    return headRef;
  }

  @Override
  @Nullable
  public CommitId getRemoteRef() {
    return remoteRef;
  }

  @Override
  @Nullable
  public BranchRef2 getHead() {
    return graphData.getHead();
  }

  @Override
  @NotNull
  public Map<String, Set<String>> getRefLabels() {
    // Returns a new outer map on each call, so callers may change it, but the inner sets are the
    // layout's own.
    return new HashMap<>(graphData.getRefLabels());
  }

  @Override
  @NotNull
  public MetaInfo getMetaInfo() {
    return graphData.getMetaInfo();
  }

  @Override
  @NotNull
  public LogState getState() {
    return state;
  }

  @Override
  @Nullable
  public GitFlowSettings getFilter() {
    return filter;
  }

  /** The head and the extra refs the log starts from, its filter and path, its compaction; incremental while it is not loaded completely. */
  @Override
  @NotNull
  public synchronized ShowOptions getInfo() {
    // Head first when present, then the extra refs in their order: head H with extras A and B
    // gives [H, A, B].
    List<CommitId> revisions = new ArrayList<>();
    if (headRef != null) {
      revisions.add(headRef);
    }
    revisions.addAll(getExtraRefs());
    // The mode comes from the current settings snapshot, and isLoaded is read under the lock this
    // method already holds.
    return new ShowOptions(revisions, filter, getRepository(), error.getMode(), !isLoaded());
  }

  @Override
  @NotNull
  public synchronized ConversationRef getLayout() {
    return layout;
  }

  @Override
  public boolean hasFilter() {
    return (error.getNodeFilter() != null);
  }

  @Override
  @NotNull
  public synchronized GraphLayout2 getSelection() {
    return selection;
  }

  @Override
  public synchronized boolean isLoaded() {
    return loaded;
  }

  @Override
  @NotNull
  public synchronized LogLoadResult getPending() {
    return commitList;
  }

  @Override
  @Nullable
  public synchronized ErrorInfo getError() {
    return pending;
  }

  @Override
  public @NotNull synchronized GraphSettings2 getGraphSettings() {
    return error;
  }

  @Override
  public @NotNull synchronized RenameTracking getSortOrder() {
    // Reads from the current settings snapshot rather than the sortOrder passed to the
    // constructor, so it follows any replaced snapshot.
    return error.getSortOrder();
  }

  @Override
  public @NotNull Set<CommitId> getHiddenNodes() {
    // The settings' ignored refs, which are empty in the first snapshot.
    return error.getIgnoredRefs();
  }
}
