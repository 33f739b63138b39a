package norterex;

import org.jetbrains.annotations.NotNull;

final class CommitLinkRenderer implements LinkRenderFilter {
   static final CommitLinkRenderer INSTANCE = new CommitLinkRenderer();

   private CommitLinkRenderer() {
   }

   @Override
   public boolean shouldRenderLink(@NotNull String link) {
      return CommitLinks.isHttpLink(link) || CommitLinks.extractCommitId(link) != null;
   }
}
