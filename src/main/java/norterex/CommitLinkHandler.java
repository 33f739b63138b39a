/*
 * Dispatches link actions. Links that yield a commit ID, either raw or behind the selectCommit
 * prefix, go to the reveal consumer, get a "Reveal commit" tooltip, and offer Reveal and Copy menu
 * items. All other links fall back to LinkActions.DEFAULT. Both menu branches end by passing the
 * menu to onPopulateMenu so the caller can add its own entries.
 */
package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CommitLinkHandler implements LinkActions {
   /**
    * Package-visible so RevealCommitAction2 can invoke it from a menu.
    */
   final Consumer onRevealCommit;
   private final Consumer onPopulateMenu;

   CommitLinkHandler(@NotNull Consumer onRevealCommit,
                                   @NotNull Consumer onPopulateMenu) {
      this.onRevealCommit = onRevealCommit;
      this.onPopulateMenu = onPopulateMenu;
   }

   @Override
   public void open(@NotNull String link, @Nullable Object data) {
      String commitId = CommitLinks.extractCommitId(link);
      if (commitId != null) {
         this.onRevealCommit.accept(commitId);
      } else {
         LinkActions.DEFAULT.open(link, data);
      }

   }

   @Override
   @Nullable
   public String getTooltip(@NotNull String link) {
      String commitId = CommitLinks.extractCommitId(link);
      return commitId != null ? "Reveal commit " + commitId : LinkActions.DEFAULT.getTooltip(link);
   }

   @Override
   public void populateMenu(@NotNull String link,
                            @Nullable Object data,
                            @NotNull ActionSink menu,
                            @NotNull Control anchor) {
      String commitId = CommitLinks.extractCommitId(link);
      if (commitId == null) {
         LinkActions.DEFAULT.populateMenu(link, data, menu, anchor);
         this.fireMenu(menu);
      } else {
         // Reveal is added as the default action, so it is the one triggered without choosing from
         // the menu.
         menu.addDefault(new RevealCommitAction2(this, "Reveal Commit", commitId));
         menu.add(new CopyCommitIdAction(this, "Copy ID", commitId));
         this.fireMenu(menu);
      }
   }

   void fireMenu(@NotNull ActionSink menu) {
      this.onPopulateMenu.accept(menu);
   }
}
