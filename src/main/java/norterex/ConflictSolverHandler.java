/*
 * Contract for a conflict solver: canHandle tests a command string, and solve may return null
 * instead of a task.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public interface ConflictSolverHandler {

  boolean canHandle(String cmd);

  @Nullable
  EdtTask solve(TreeKey repo, ConflictFiles files, EditorListener warnOutRef,
      ErrorReporter callback) throws IOException;

}
