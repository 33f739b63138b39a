/*
 * Turns loaded commit rows and graph data into a prepared graph; GraphSettings2.createFilter
 * returns one.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface GraphPreparer {

  @NotNull
  PreparedGraph prepare(@NotNull List<CommitEntry> nodes, @NotNull GraphData data);
}
