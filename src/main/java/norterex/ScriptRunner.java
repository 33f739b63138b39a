/*
 * Defines a script runner: environment and input variables, cancel-token wrapping, an abort check
 * and task execution, plus a shared maxCount read from settings.
 */
package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface ScriptRunner extends ScriptSupport {
  int maxCount = Settings.getInt("norterex.script.maxCount", 5, 100, 50);

  void setEnvironment(@NotNull Map<String, String> vars);

  void setInput(@NotNull Map<String, String> vars);

  @NotNull
  CancelToken wrap(@NotNull CancelToken cancelToken);

  boolean isAborted();

  void execute(@NotNull ScriptTask task) throws RepositoryException;
}
