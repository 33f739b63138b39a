/*
 * Contract for launching a run from conversation state, which returns a future, and for
 * dispatching setup issue reports.
 */
package norterex;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

public interface AgentRunner {
  @NotNull CompletableFuture launch(@NotNull ConversationState state, @NotNull RunRequest request);

  void dispatch(@NotNull ConversationState state, @NotNull SetupIssueReport request);
}
