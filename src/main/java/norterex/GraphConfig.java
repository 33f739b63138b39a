/*
 * Holds the user's layout choices for one log graph; LogContextImpl copies them into its first
 * GraphSettings2, together with empty sets of shown refs.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GraphConfig {

  public static final SubtreeMode defaultLayout = SubtreeMode.DEFAULT;
  /**
   * Read once from the option when the class loads and shared by every instance, so isShowMetaRefs
   * returns the same value for every graph.
   */
  public static final boolean showMetaRefs = new ShowMetaRefsOption().getBoolean();
  @NotNull
  private final SubtreeMode layout;
  @NotNull
  private final RenameTracking order;
  private final boolean showHidden;
  private final TreeStateProvider nodeFilter;

  @NotNull
  private final TreeStyle labelStyle;
  @NotNull
  private final CommitSetFactory refFilter;
  @NotNull
  private final CompactionMode mode;
  @NotNull
  private final Set<CommitId> hiddenRefs;

  public GraphConfig(@NotNull SubtreeMode layout, @NotNull RenameTracking order, boolean showHidden, @Nullable TreeStateProvider nodeFilter, @NotNull TreeStyle labelStyle, @NotNull CommitSetFactory refFilter, @NotNull CompactionMode mode, @NotNull Set<CommitId> hiddenRefs) {
    this.layout = layout;
    this.order = order;
    this.showHidden = showHidden;
    this.nodeFilter = nodeFilter;
    this.labelStyle = labelStyle;
    this.refFilter = refFilter;
    this.mode = mode;
    // Set.copyOf gives an unmodifiable snapshot and throws on a null element, so later changes to
    // the caller's set are not seen.
    this.hiddenRefs = Set.copyOf(hiddenRefs);
  }

  public boolean isShowHidden() {
    return showHidden;
  }

  @NotNull
  public SubtreeMode getLayout() {
    return layout;
  }

  @NotNull
  public RenameTracking getOrder() {
    return order;
  }

  public boolean isShowMetaRefs() {
    return showMetaRefs;
  }

  /**
   * Null when no node filter is set; LogContextImpl.hasFilter tests this through GraphSettings2.
   */
  @Nullable
  public TreeStateProvider getNodeFilter() {
    return nodeFilter;
  }

  @NotNull
  public TreeStyle getLabelStyle() {
    return labelStyle;
  }

  @NotNull
  public CommitSetFactory getRefFilter() {
    return refFilter;
  }

  @NotNull
  public CompactionMode getMode() {
    return mode;
  }

  @NotNull
  public Set<CommitId> getHiddenRefs() {
    return hiddenRefs;
  }
}
