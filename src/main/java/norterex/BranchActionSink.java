/*
 * Callback that receives a commit selection with its tree key, target and disposable anchor.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface BranchActionSink {

  void handle(@NotNull TreeKey realm, @NotNull CommitSelection action, @NotNull Target ctr, @NotNull DisposableTarget anchor);
}
