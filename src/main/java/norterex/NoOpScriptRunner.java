/*
 * Implements both runner and session by accepting every call and doing nothing. attach returns the
 * same object, wrap hands back the given token, and isAborted always reports false. execute and
 * run return at once without touching their arguments.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class NoOpScriptRunner implements ScriptRunner, ScriptSession {
  /**
   * The class holds no state, so one shared instance serves every caller.
   */
  public static final NoOpScriptRunner INSTANCE = new NoOpScriptRunner();

  @Override
  public ScriptRunner attach(@NotNull Path scriptsRoot, ScriptOptions options, boolean hasNoDaemonSupport) {
    return this;
  }

  @Override
  public void setEnvironment(@NotNull Map<String, String> vars) {
  }

  @Override
  public void setInput(@NotNull Map<String, String> vars) {
  }

  @Override
  @NotNull
  public CancelToken wrap(@NotNull CancelToken cancelToken) {
    return cancelToken;
  }

  @Override
  public boolean isAborted() {
    return false;
  }

  @Override
  public void execute(@NotNull ScriptTask task) {
  }

  @Override
  public void run(@NotNull List<String> args, Path scriptPath, @NotNull ScriptEnvironment env) {
  }

  @Override
  public void close() {
  }
}
