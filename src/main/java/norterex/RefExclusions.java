/*
 * Supplies the refs to leave out for a repository; EMPTY excludes none.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface RefExclusions {

  @SuppressWarnings({"unchecked","rawtypes"})
  RefExclusions EMPTY = (self) -> { return Set.of(); };

  @NotNull Set getExcludedRefs(final @NotNull GraphData repository);

}
