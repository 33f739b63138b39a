/*
 * Shows one tab per PathChange in a TabFolder2 and keeps tab labels, badges and the selected
 * repository in step with the repository resolver. The constructor hands the folder to
 * BadgeManager, refreshes the selected tab's badge on each selection change, and registers a
 * TabRefreshListener that relabels tabs when repositories change; disposing the folder unregisters
 * it and stops every badge updater. Tabs are matched to PathChange objects by identity, and each
 * tab added or removed here is also added to or removed from BadgeManager.
 */
package norterex;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RepositoryTabs {
   /**
    * Read on every label update, so a change takes effect on the next relabel.
    */
   private static final com.miratra.q.core.prop.BooleanProp denoteWtPref=new DenoteWtPref();

   @NotNull private final RepositoryResolver repoManager;
   final TabFolder2 tabFolder;
   @NotNull private final BadgeManager tabs;
   private Runnable selectionListener;
   /**
    * Updated by the folder's selection listener and by setSelectedRepository; tracked here so
    * getSelectedRepository needs no lookup in the folder.
    */
   @Nullable private PathChange selectedRepo;

   public RepositoryTabs(
      @NotNull RepositoryResolver repoManager, @NotNull BadgeManager tabs, @NotNull Composite parent){
      this.repoManager=repoManager;
      this.tabFolder=new TabFolder2("repository tab folder", parent);
      this.tabs=tabs;
      tabs.setTabFolder(this.tabFolder);
      this.tabFolder.addSelectionListener(()->{
         // The selected tab's badge is refreshed before the external listener runs.
         this.selectedRepo=(PathChange)this.tabFolder.getSelectedData();
         if(this.selectedRepo!=null){
            tabs.refreshTab(this.getTabItem(this.selectedRepo));
         }
         if(this.selectionListener!=null){
            this.selectionListener.run();
         }
      });
      TabRefreshListener repositoryListener=new TabRefreshListener(this);
      repoManager.addListener(repositoryListener);
      // Without this the resolver would keep calling a listener for a disposed folder and the
      // updaters would keep running.
      this.tabFolder.addListener(SWT.Dispose, e->{
         repoManager.removeListener(repositoryListener);
         tabs.removeAll();
      });
   }

   public Control getControl(){
      return this.tabFolder;
   }

   public void addRepository(PathChange pair){
      this.insertRepository(pair, null);
   }

   public void addRepositoryAfter(PathChange pair, PathChange pairAfter){
      // Example: tabs [A, B, C] and pairAfter B give index 2; if pairAfter is missing, indexOf
      // returns -1, the index becomes 0 and the tab is appended instead.
      int index=this.getRepositories().indexOf(pairAfter)+1;
      if(index==0){
         index=this.tabFolder.getItemCount();
      }
      this.addRepositoryAt(index, pair);
   }

   public void insertRepository(@NotNull PathChange pair, @Nullable PathChange pairAfter){
      int index=pairAfter!=null?this.getRepositories().indexOf(pairAfter):-1;
      // A found pairAfter is replaced: its tab is removed and the new tab takes its position.
      if(index>=0){
         this.removeRepository(pairAfter);
      }
      else{
         index=this.tabFolder.getItemCount();
         // A renamed pair is placed after the tabs of its target path; findRepositoryIndex returns
         // at least 1 when found and -1 otherwise.
         if(pair.isRenamed()){
            int sourceIndex=this.findRepositoryIndex(pair.getTarget());
            if(sourceIndex>0){
               index=sourceIndex;
            }
         }
      }
      this.addRepositoryAt(index, pair);
   }

   public void closeRepository(@NotNull PathChange pair){
      // Calls can arrive after the folder is disposed and are ignored then.
      if(this.tabFolder.isDisposed()){
         return;
      }
      TabItem tabItem=this.findTabItem(pair);
      if(tabItem!=null){
         this.tabs.refreshTab(tabItem);
      }
   }

   public void removeRepository(@NotNull PathChange pair){
      // Before closing the selected tab of a renamed pair, the selection moves to another tab with
      // the same target, so it does not land on an unrelated tab.
      if(this.tabFolder.getSelectedData()==pair&&pair.isRenamed()){
         TabItem renamedTabItem=this.findTabItemByPath(pair.getTarget(), pair);
         if(renamedTabItem!=null){
            this.tabFolder.setSelection(renamedTabItem);
         }
      }
      TabItem tabItem=this.getTabItem(pair);
      // The updater is stopped before the tab closes; getTabItem fails if the pair has no tab.
      this.tabs.removeTab(tabItem);
      tabItem.close();
   }

   public void setSelectionListener(Runnable listener){
      this.selectionListener=listener;
   }

   @Nullable
   public PathChange getSelectedRepository(){
      return this.selectedRepo;
   }

   public void setSelectedRepository(@Nullable PathChange pair){
      // Identity comparison, so setting the same pair again does nothing.
      if(this.selectedRepo==pair){
         return;
      }
      this.selectedRepo=pair;
      if(pair!=null){
         this.tabFolder.setSelection(this.getTabItem(pair));
      }
      else{
         this.tabFolder.setSelection(null);
      }
   }

   public void setTabHandler(@NotNull TabHandler handler){
      this.tabFolder.setHandler(handler);
   }

   public void addSelectionConsumer(@NotNull Consumer consumer){
      this.tabFolder.setCloseHandler(consumer);
   }

   public List<PathChange> getRepositories(){
      List result=new ArrayList();
      for(TabItem tabItem:this.tabFolder.getItems()){
         // Tab data in tab order; the rest of the class casts these to PathChange.
         result.add(tabItem.getData());
      }
      return result;
   }

   public void updateRepositoryLabel(@NotNull PathChange pair){
      for(TabItem tabItem:this.tabFolder.getItems()){
         // Only the first tab holding this exact pair is relabelled.
         if(tabItem.getData()==pair){
            String label=this.getRepositoryLabel(pair);
            // Only with the preference on and the pair marked does the label get the "* " prefix.
            if(denoteWtPref.getValue()&&pair.isMarked()){
               label="* "+label;
            }
            tabItem.setText(label);
            return;
         }
      }
   }

   public String getRepositoryLabel(@NotNull PathChange pair){
      Path sourcePath=pair.getSource();
      Repository5 sourceRepo=this.repoManager.findRepository(sourcePath);
      // A source path known as a repository is labelled with that repository's name.
      if(sourceRepo!=null){
         return sourceRepo.getName();
      }
      else{
         Repository5 targetRepo=this.repoManager.findRepository(pair.getTarget());
         if(targetRepo!=null){
            try{
               // Example: target repository "main" at /r/main and source /r/main/wt/x give
               // "main/wt/x"; backslashes become forward slashes.
               String name=targetRepo.getPath().relativize(sourcePath).toString().replace(File.separatorChar, '/');
               return targetRepo.getName()+"/"+name;
            }
            catch(IllegalArgumentException e){
               // relativize throws IllegalArgumentException when the paths cannot be related, for
               // example across different roots; then the label is the target name plus the source
               // file name.
               return targetRepo.getName()+": "+sourcePath.getFileName();
            }
         }
         else{
            // Neither path is a known repository, so only the last path segment is shown.
            return sourcePath.getFileName().toString();
         }
      }
   }

   private void addRepositoryAt(int index, @NotNull PathChange pair){
      TabItem item=this.tabFolder.addItem(index, this.getRepositoryLabel(pair), pair);
      // Every tab added to the folder is registered with the badge manager right away, which
      // starts its updater.
      this.tabs.addTab(item);
   }

   // index just past the tab of the given path and the tabs that follow it with that path as target
   private int findRepositoryIndex(Path path){
      List repositories=this.getRepositories();
      int result=-1;
      for(int i=0;i<repositories.size();++i){
         PathChange pair=(PathChange)repositories.get(i);
         // Example for path P with tabs [X source P, Y target P, Z]: X gives 1, Y gives 2, Z ends
         // the run and 2 is returned. A tab matching P as target also sets the result even without
         // a preceding source match.
         if(result<0&&Objects.equals(pair.getSource(), path)){
            result=i+1;
         }
         else if(Objects.equals(pair.getTarget(), path)){
            result=i+1;
         }
         else if(result>=0){
            return result;
         }
      }
      return result;
   }

   @NotNull
   private TabItem getTabItem(@NotNull PathChange pair){
      return Check.notNull(this.findTabItem(pair));
   }

   @Nullable
   private TabItem findTabItem(@NotNull PathChange pair){
      for(TabItem tabItem:this.tabFolder.getItems()){
         // Identity match, as in the other lookups of this class.
         if((PathChange)tabItem.getData()==pair){
            return tabItem;
         }
      }
      return null;
   }

   @Nullable
   private TabItem findTabItemByPath(@Nullable Path target, @NotNull PathChange excluded){
      for(TabItem tabItem:this.tabFolder.getItems()){
         // Skips the excluded pair so the tab about to close is not chosen.
         if(tabItem.getData()!=excluded&&Objects.equals(((PathChange)tabItem.getData()).getTarget(), target)){
            return tabItem;
         }
      }
      return null;
   }
}
