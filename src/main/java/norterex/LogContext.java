/*
 * Read-only view of one log: its repository, its start refs, the loaded commits and their state,
 * the current graph settings and the selection. LogContextImpl implements it and reads its mutable
 * values under its own lock.
 */
package norterex;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LogContext {

  @NotNull
  GraphLayout2 getSelection();

  boolean isLoaded();

  boolean hasFilter();

  @NotNull
  Set<CommitId> getHiddenNodes();

  @NotNull
  RelativePath getRepository();

  @NotNull
  List<CommitId> getExtraRefs();

  @NotNull
  CommitSource getCommitSource();

  @NotNull
  LogData getOptions();

  @Nullable
  CommitId getBranchRef();

  @Nullable
  CommitId getHeadRef();

  @Nullable
  CommitId getRemoteRef();

  @Nullable
  BranchRef2 getHead();

  @NotNull
  Map<String, Set<String>> getRefLabels();

  @NotNull
  MetaInfo getMetaInfo();

  @NotNull
  ConversationRef getLayout();

  @NotNull
  LogState getState();

  @Nullable
  GitFlowSettings getFilter();

  @NotNull
  LogLoadResult getPending();

  @Nullable
  ErrorInfo getError();

  /**
   * The current settings snapshot; in LogContextImpl, getSortOrder and getHiddenNodes read from
   * it.
   */
  @NotNull
  GraphSettings2 getGraphSettings();

  @NotNull
  RenameTracking getSortOrder();

  /** What the log shows, for its row view. */
  @NotNull
  ShowOptions getInfo();
}
