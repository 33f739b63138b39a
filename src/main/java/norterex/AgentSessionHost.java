/*
 * Opens an Agent session for a workflow and reports its state. The launch can run in the
 * background or wait for a built-in step, and opening it may fail with an IOException. The host
 * also reports whether the session is running, whether it is persisted, and its session id, which
 * may be null.
 */
package norterex;

import java.io.IOException;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AgentSessionHost {
  @NotNull
  PreparedLaunch openSession(
    @NotNull Identified workflow,
    @NotNull RunMode mode,
    boolean background,
    boolean waitForBuiltin,
    @Nullable ClientEnvironmentFactory detailsComponent,
    @NotNull EventMapper eventMapper
  ) throws IOException;

  boolean isRunning();

  @Nullable
  UUID getSessionId();

  boolean isPersisted();
}
