/*
 * Handles a reveal request for a commit by taking the current conversation from the supplier. It
 * asks the conversation runner to handle a selection of that single commit at the root of the
 * conversation's tree. The work runs through a background target on the given executor. When the
 * supplier yields null, the request does nothing.
 */
package norterex;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

final class RevealRequestHandler implements RevealCallback {
   @NotNull
   private final Supplier<? extends ConversationRef> cdSupplier;
   @NotNull
   private final Executor executor;
   @NotNull
   private final BranchActionSink conversationRunner;
   @NotNull
   private final DisposableTarget reporter;

   RevealRequestHandler(@NotNull Supplier<? extends ConversationRef> cdSupplier,
                               @NotNull Executor executor,
                               @NotNull BranchActionSink conversationRunner,
                               @NotNull DisposableTarget reporter) {
      this.cdSupplier = cdSupplier;
      this.executor = executor;
      this.conversationRunner = conversationRunner;
      this.reporter = reporter;
   }

   @Override
   public void reveal(@NotNull CommitId commitId) {
      ConversationRef cd = this.cdSupplier.get();
      if (cd != null) {
         // The target uses CancelToken.NONE and ProgressSink.NONE, so this path supplies no
         // cancellation and no progress display; the reporter is passed both here and to handle.
         BackgroundTarget task = new BackgroundTarget(this.executor,
                                          CancelToken.NONE,
                                          ProgressSink.NONE,
                                          this.reporter);
         this.conversationRunner
                 .handle(new TreeNode2(cd, RelativePath.ROOT),
                         CommitSelection.of(commitId),
                         task,
                         this.reporter);
      }
   }
}
