/*
 * Passes environment and input variables, cancel-token wrapping, the abort check, task execution,
 * script runs and close unchanged to the runner given at construction. A subclass overrides only
 * the calls whose behaviour it changes and can call super to keep the forwarding. Results and
 * RepositoryException come straight from the wrapped runner.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DelegatingScriptRunner implements ScriptRunner {
  /**
   * Set once in the constructor and never replaced, so every forwarded call reaches the same
   * runner.
   */
  private final ScriptRunner delegate;

  protected DelegatingScriptRunner(@NotNull ScriptRunner scriptRunner) {
    this.delegate = scriptRunner;
  }

  @Override
  public void setEnvironment(@NotNull Map<String, String> vars) {
    this.delegate.setEnvironment(vars);
  }

  @Override
  public void setInput(@NotNull Map<String, String> vars) {
    this.delegate.setInput(vars);
  }

  @Override
  @NotNull
  public CancelToken wrap(@NotNull CancelToken token) {
    return this.delegate.wrap(token);
  }

  @Override
  public boolean isAborted() {
    return this.delegate.isAborted();
  }

  @Override
  public void execute(@NotNull ScriptTask task) throws RepositoryException {
    this.delegate.execute(task);
  }

  @Override
  public void run(@NotNull List<String> args, @Nullable Path scriptPath, @NotNull ScriptEnvironment scriptEnvironment) {
    this.delegate.run(args, scriptPath, scriptEnvironment);
  }

  @Override
  public void close() {
    this.delegate.close();
  }
}
