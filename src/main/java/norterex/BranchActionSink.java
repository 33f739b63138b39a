package norterex;

import org.jetbrains.annotations.NotNull;

public interface BranchActionSink {

  void handle(@NotNull TreeKey realm, @NotNull BranchActionKind action, @NotNull ActionController ctr, @NotNull DisposableTarget anchor);
}
