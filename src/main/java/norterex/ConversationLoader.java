/*
 * Supplies a conversation list, checking the given token for cancellation.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
interface ConversationLoader {
  @NotNull
  List load(@NotNull CancelToken cancelToken) throws CancellationException2;
}
