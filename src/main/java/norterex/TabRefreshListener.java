/*
 * Relabels repository tabs when the resolver reports a repository updated, a batch of repositories
 * updated, or a repository removed. All three callbacks go through refreshTabFor, which updates
 * every tab whose PathChange has the repository's path as source or target, so a worktree tab is
 * relabelled when either its own repository or its target repository changes.
 */
package norterex;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class TabRefreshListener implements RepositoryListener{
   final RepositoryTabs tabs;

   TabRefreshListener(RepositoryTabs tabs){
      this.tabs=tabs;
   }

   @Override
   public void onRepositoryUpdated(@NotNull Repository5 repository){
      this.refreshTabFor(repository);
   }

   @Override
   public void onRepositoriesUpdated(
      @NotNull Set repositories,
      @NotNull List events,
      @NotNull Set states
   ){
      for(Repository5 repository:(Set<Repository5>)repositories){
         // Each repository in the batch is handled separately, so a tab matching several of them
         // is relabelled once per match.
         this.refreshTabFor(repository);
      }
   }

   @Override
   public void onRepositoryRemoved(@NotNull Repository5 repository){
      this.refreshTabFor(repository);
   }

   private void refreshTabFor(@NotNull Repository5 repository){
      if(repository instanceof Repository5 repo){
         for(TabItem tabItem:this.tabs.tabFolder.getItems()){
            PathChange pair=(PathChange)tabItem.getData();
            // Path equality via Objects.equals, so a null source or target simply fails to match.
            if(Objects.equals(pair.getSource(), repo.getPath())
               ||Objects.equals(pair.getTarget(), repo.getPath())){
               this.tabs.updateRepositoryLabel(pair);
            }
         }
      }
   }
}
