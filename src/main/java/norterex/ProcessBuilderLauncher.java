/*
 * Starts a child process with the platform ProcessBuilder using the request's command, optional
 * working directory and extra environment, and wraps the started Process as a ChildProcess.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Launches processes with a {@link ProcessBuilder}.
 */
final class ProcessBuilderLauncher implements ProcessLauncher {
  @Override
  public @NotNull ChildProcess launch(@NotNull LaunchResult request) throws IOException {
    ProcessBuilder builder = new ProcessBuilder(request.getCommand());
    if (request.getDirectory() != null) {
      builder.directory(request.getDirectory().toFile());
    }
    // The builder's environment starts as a copy of the current process's, so these entries are
    // added to it and override variables with the same name.
    builder.environment().putAll(request.getEnvironment());
    return new SystemChildProcess(builder.start());
  }
}
