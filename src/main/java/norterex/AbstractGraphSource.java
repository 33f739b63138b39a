/*
 * Gives subclasses a fixed set of start refs, a meta-ref flag and an excluded set, and leaves
 * building the shown refs and the rename tracking from a LogContext to them.
 */
package norterex;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractGraphSource {

  private final Set<CommitId> refs;
  private final boolean includeMeta;
  private final Set<CommitId> excluded;

  public abstract ShownRefs createRepoConfig(LogContext context);

  public abstract RenameTracking createSortOrder(LogContext context);

  /**
   * Both sets are copied into new sets before being wrapped, so later changes to the caller's sets
   * are not seen; a null set throws.
   */
  protected AbstractGraphSource(Set<CommitId> refs, boolean includeMeta, Set<CommitId> excluded) {
    this.refs = Collections.unmodifiableSet(new HashSet<>(refs));
    this.includeMeta = includeMeta;
    this.excluded = Collections.unmodifiableSet(new HashSet<>(excluded));
  }

  public final Set<CommitId> getRefs() {
    return refs;
  }

  public boolean isIncludeMeta() {
    return includeMeta;
  }

  public final Set<CommitId> getExcluded() {
    return excluded;
  }
}
