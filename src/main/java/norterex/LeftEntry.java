/*
 * Left-side entry of a SidePair; all its state is held by LeftData.
 */
package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LeftEntry extends LeftData {
  LeftEntry(long id, @Nullable RepoUrl ref, @Nullable RepositoryInfo data, @NotNull Map substitutions) {
    super(id, ref, data, substitutions);
  }
}
