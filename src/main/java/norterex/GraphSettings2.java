/*
 * Holds, in final fields, the settings that shape a log graph, from the refs shown to compaction
 * and a priority. isSameLayout tells whether two snapshots give the same layout. withPriority
 * derives a copy whose priority never drops. createFilter turns the compaction settings into a
 * GraphPreparer that collapses plain commits.
 */
package norterex;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class GraphSettings2 {

  private final ShownRefs repoConfig;
  private final Set<CommitId> hiddenRefs;
  private final Set<CommitId> ignoredRefs;
  @NotNull
  private final Set<CommitId> excludedRefs;
  private final CommitSetFactory refFilter;
  @NotNull
  private final SubtreeMode layoutMode;
  @NotNull
  private final RenameTracking sortOrder;
  private final boolean showHidden;
  @Nullable
  private final TreeStateProvider nodeFilter;
  @NotNull
  private final TreeStyle labelStyle;
  @NotNull
  private final CompactionMode mode;
  @NotNull
  private final Set<CommitId> commitIds;
  private final int priority;
  private final int limit;

  /**
   * Compares everything except the excluded refs and the limit. The ref filter is compared only by
   * its key, the node filter only by its root from TreeStateProvider.rootOf, and the enums by
   * identity, while a differing priority alone makes two snapshots unequal.
   */
  public static boolean isSameLayout(@NotNull GraphSettings2 a, @NotNull GraphSettings2 b) {
    return Objects.equals(a.repoConfig, b.repoConfig) &&
        Objects.equals(a.hiddenRefs, b.hiddenRefs) &&
        Objects.equals(a.ignoredRefs, b.ignoredRefs) &&
        Objects.equals(a.refFilter.getKey(), b.refFilter.getKey()) &&
        a.mode == b.mode &&
        a.commitIds.equals(b.commitIds) &&
        Objects.equals(TreeStateProvider.rootOf(a.nodeFilter), TreeStateProvider.rootOf(b.nodeFilter)) &&
        a.layoutMode == b.layoutMode &&
        a.sortOrder == b.sortOrder &&
        a.showHidden == b.showHidden &&
        a.labelStyle.equals(b.labelStyle) &&
        a.priority == b.priority;
  }

  public static GraphSettings2 withPriority(GraphSettings2 value, int priority) {
    // Keeps the higher of the two, so the priority never drops: asking for 5 on a value with
    // priority 7 keeps 7, while 9 gives 9. Every other field is passed through unchanged.
    int newPriority = Math.max(priority, value.priority);
    return new GraphSettings2(
        value.repoConfig,
        value.hiddenRefs,
        value.ignoredRefs,
        value.excludedRefs,
        value.refFilter,
        value.layoutMode,
        value.sortOrder,
        value.showHidden,
        value.nodeFilter,
        value.labelStyle,
        value.mode,
        value.commitIds,
        newPriority,
        value.limit
    );
  }

  public GraphSettings2(@NotNull ShownRefs repoConfig,
                        @NotNull Set<CommitId> hiddenRefs,
                        @NotNull Set<CommitId> ignoredRefs,
                        @NotNull Set<CommitId> excludedRefs,
                        @NotNull CommitSetFactory refFilter,
                        @NotNull SubtreeMode layoutMode,
                        @NotNull RenameTracking sortOrder,
                        boolean showHidden,
                        @Nullable TreeStateProvider nodeFilter,
                        @NotNull TreeStyle labelStyle,
                        @NotNull CompactionMode mode,
                        @NotNull Set<CommitId> commitIds,
                        int priority,
                        int limit) {
    this.repoConfig = repoConfig;
    // These three sets are wrapped in views rather than copied, so changes to the caller's sets
    // show through. Only commitIds is copied below, and Set.copyOf throws on a null element.
    this.hiddenRefs = Collections.unmodifiableSet(hiddenRefs);
    this.ignoredRefs = Collections.unmodifiableSet(ignoredRefs);
    this.excludedRefs = Collections.unmodifiableSet(excludedRefs);
    this.refFilter = refFilter;
    this.layoutMode = layoutMode;
    this.sortOrder = sortOrder;
    this.showHidden = showHidden;
    this.nodeFilter = nodeFilter;
    this.labelStyle = labelStyle;
    this.mode = mode;
    this.commitIds = Set.copyOf(commitIds);
    this.priority = priority;
    this.limit = limit;
  }

  public ShownRefs getRepoConfig() {
    return repoConfig;
  }

  public Set<CommitId> getHiddenRefs() {
    return hiddenRefs;
  }

  @NotNull
  public Set<CommitId> getIgnoredRefs() {
    return ignoredRefs;
  }

  @NotNull
  public Set<CommitId> getExcludedRefs() {
    return excludedRefs;
  }

  @NotNull
  public CommitSetFactory getRefFilter() {
    return refFilter;
  }

  @NotNull
  public SubtreeMode getLayoutMode() {
    return layoutMode;
  }

  @NotNull
  public RenameTracking getSortOrder() {
    return sortOrder;
  }

  public boolean isShowHidden() {
    return showHidden;
  }

  @Nullable
  public TreeStateProvider getNodeFilter() {
    return nodeFilter;
  }

  @NotNull
  public TreeStyle getLabelStyle() {
    return labelStyle;
  }

  /**
   * In compact mode without a node filter, collapses commits that carry no refs and are not one of the known tips.
   */
  @Nullable
  public GraphPreparer createFilter() {
    if (mode != CompactionMode.FIRST_PARENT_COMPACTION || nodeFilter != null) {
      return null;
    }
    // The known tips are the given commit ids plus every branch, tag, hidden, ignored and excluded
    // ref; they stay visible whatever refs they carry.
    Set<CommitId> allTips = new HashSet<>(commitIds);
    allTips.addAll(repoConfig.getBranches());
    allTips.addAll(repoConfig.getTags());
    allTips.addAll(hiddenRefs);
    allTips.addAll(ignoredRefs);
    allTips.addAll(excludedRefs);
    // Frozen copy, so the set the lambda reads cannot change after this call.
    final Set<CommitId> filterTips = Set.copyOf(allTips);
    // A row collapses only when it is not a known tip and carries no refs; a tip without refs, or
    // any commit with a ref, stays.
    return new MergeCollapseFilter(e -> (!filterTips.contains(e.getCommitId())) && e.getItems().isEmpty(), MergeLimiters.limiter);
  }

  public int getLimit() {
    return priority;
  }

  public int getGeneration() {
    return limit;
  }

  @NotNull
  public CompactionMode getMode() {
    return mode;
  }
}
