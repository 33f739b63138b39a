package norterex;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractGraphSource {

  private final Set<RefPoint> refs;
  private final boolean includeMeta;
  private final Set<RefPoint> excluded;

  public abstract ShownRefs createRepoConfig(LogContext context);

  public abstract RenameTracking createSortOrder(LogContext context);

  protected AbstractGraphSource(Set<RefPoint> refs, boolean includeMeta, Set<RefPoint> excluded) {
    this.refs = Collections.unmodifiableSet(new HashSet<>(refs));
    this.includeMeta = includeMeta;
    this.excluded = Collections.unmodifiableSet(new HashSet<>(excluded));
  }

  public final Set<RefPoint> getRefs() {
    return refs;
  }

  public boolean isIncludeMeta() {
    return includeMeta;
  }

  public final Set<RefPoint> getExcluded() {
    return excluded;
  }
}
