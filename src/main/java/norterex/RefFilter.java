/*
 * Decides which refs a refs view lists. It combines a "show tags" flag, kept in ConfigStore under
 * "std.refs.showTags", with an optional name predicate. Both setters notify the listeners
 * registered through addListener so the views can rebuild. filterRefs builds the shown set from a
 * UiState, and isVisible answers the same question for one ref. While a predicate is set, tags are
 * always tested, so a search can reach tags that are otherwise hidden.
 */
package norterex;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RefFilter {
  private final ListenerList model;
  private final ConfigStore settings;

  @Nullable
  private Predicate<String> filter;
  private boolean showTags;

  public RefFilter(@NotNull ConfigStore settings) {
    model = new ListenerList();
    this.settings = settings;
    showTags = settings.getBoolean("std.refs.showTags", false);
  }

  public boolean isShowTags() {
    return showTags;
  }

  public void setShowTags(boolean showTags) {
    this.showTags = showTags;
    model.notifyListeners(this);
    settings.setBoolean("std.refs.showTags", showTags);
  }

  public void setFilter(@Nullable Predicate<String> filter) {
    // The predicate may only be changed on the UI thread.
    Cleanup.assertEdt();

    // The check compares identity, so passing the same predicate object again sends no
    // notification, but a new lambda with the same behaviour does.
    if (filter == this.filter) {
      return;
    }

    this.filter = filter;
    model.notifyListeners(this);
  }

  public void addListener(@NotNull ListenerList.Listener listener) {
    model.add(listener);
  }

  public Set<RefItem> filterRefs(@NotNull UiState selection) {
    Set<RefItem> result = new HashSet<>();

    for (RefItem item : Joiner.union(
        Joiner.listOf(selection.getHead()),
        selection.getLocalBranches(),
        selection.getRemoteBranches(),
        showTags || filter != null
            ? selection.getTags()
            : Collections.emptyList())) {
      // A null predicate accepts every candidate. The HashSet result drops duplicates and keeps no
      // order.
      if (filter != null) {
        if (!filter.test(nameOf(item))) {
          continue;
        }
      }

      result.add(item);
    }

    return result;
  }

  /**
   * Without a predicate only tags can be hidden, and only while showTags is off. With a predicate,
   * showTags is ignored.
   */
  public boolean isVisible(BranchRef2 ref) {
    if (filter == null) {
      return showTags || !ref.isTag();
    }
    return filter.test(refName(ref, ref.isLocalBranch()));
  }

    /**
     * Current-branch items are tested by their full name. Other refs use refName's short form, so
     * a tag whose short name is v1 is tested as tags/v1.
     */
    public static String nameOf(@NotNull RefItem ref) {
    boolean full = ref instanceof CurrentBranchItem;
    return refName(ref.getRef(), full);
  }

  private static String refName(BranchRef2 ref, boolean full) {
    if (full) {
      return ref.getName();
    }
    if (ref.isTag()) {
      return "tags/" + ref.getShortName();
    }
    return ref.getShortName();
  }
}
