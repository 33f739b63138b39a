/*
 * Keeps one badge updater per repository tab and turns each tab's conversation counts into a badge
 * image and an accessible description. Callers must set the tab folder once, then add, refresh and
 * remove tabs on the UI thread; the updater for each tab is started when it is added or refreshed
 * and stopped when removed. Images are cached by status and text and reused across tabs. The
 * folder keeps redrawing periodically while any tab has a running conversation.
 */
package norterex;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class BadgeManager {
   private static final Logger log=LoggerFactory.getLogger("norterex.std.tabBadgeManager");

   @NotNull final Executor executor;
   @NotNull final AgentManager runner;
   /**
    * Maps each registered TabItem to its TabBadgeUpdater; updateRedrawState reads the counts of
    * every entry.
    */
   @NotNull final Map entries;
   /**
    * Cache of BadgeImage by BadgeKey, so tabs with the same status and text share one image.
    */
   @NotNull private final Map badges;
   TabFolder2 tabFolder;

   BadgeManager(@NotNull Executor executor, @NotNull AgentManager runner){
      this.entries=new HashMap();
      this.badges=new HashMap();
      this.executor=executor;
      this.runner=runner;
   }

   void setTabFolder(@NotNull TabFolder2 tabFolder){
      Cleanup.assertEdt();
      // May be set only once; a second call fails this check.
      Check.isTrue(this.tabFolder==null);
      this.tabFolder=tabFolder;
   }

   void addTab(@NotNull TabItem tab){
      Cleanup.assertEdt();
      TabBadgeUpdater mgr=new TabBadgeUpdater(this, tab);
      // A tab may be registered only once; adding it again fails here.
      Check.isTrue(this.entries.put(tab, mgr)==null);
      mgr.start();
   }

   void refreshTab(@NotNull TabItem tab){
      Cleanup.assertEdt();
      // The tab must already be registered by addTab, otherwise Check.notNull fails.
      TabBadgeUpdater mgr=Check.notNull((TabBadgeUpdater)this.entries.get(tab));
      mgr.start();
   }

   void removeTab(@NotNull TabItem tab){
      Cleanup.assertEdt();
      TabBadgeUpdater mgr=Check.notNull((TabBadgeUpdater)this.entries.remove(tab));
      mgr.stop();
      // The removed updater no longer counts, so the periodic redraw may stop.
      this.updateRedrawState();
   }

   void removeAll(){
      Cleanup.assertEdt();
      for(TabBadgeUpdater mgr:(Collection<TabBadgeUpdater>)this.entries.values()){
         mgr.stop();
      }
      this.entries.clear();
   }

   final void updateTabBadge(@NotNull TabItem tab, @NotNull BadgeCounts counts){
      int total=counts.getTotal();
      // With no conversations the badge and its description are cleared.
      if(total==0){
         tab.setBadge(null, null);
         return;
      }
      AgentStatus status=AgentStatus.fromFlags(counts.getRunning()>0, counts.getFailed()>0, counts.getUnread()>0);
      // a single conversation gets a badge without a count
      String text=total==1?"":(total>9?"9+":String.valueOf(total));
      BadgeKey key=new BadgeKey(status, text);
      // Built on first use with tabFolder, so setTabFolder must have run before the first non-zero
      // update.
      BadgeImage image=(BadgeImage)this.badges.computeIfAbsent(key, (Function<BadgeKey, BadgeImage>)k->new BadgeImage(k.getStatus(), k.getText(), this.tabFolder));
      String statusName=switch(status){
         case RUNNING -> "Agent conversations in progress";
         case FAILED -> "Unread failed Agent conversations";
         case UNREAD -> "Unread Agent conversations";
         // READ status throws here, so any status reaching this point must be running, failed or
         // unread.
         case READ -> throw new BootstrapException();
      };
      String countName=total+(total==1?" Agent conversation":" Agent conversations")+" running or unread";
      tab.setBadge(image, statusName+", "+countName);
   }

   final void updateRedrawState(){
      // True if at least one registered tab's counts show a running conversation.
      boolean running=((Collection<TabBadgeUpdater>)this.entries.values()).stream().anyMatch(mgr->mgr.counts.getRunning()>0);
      RefreshScheduler.setRefresh(this.tabFolder, this.tabFolder::redraw, running);
   }

   @Nullable
   static ConversationKey2 openStorage(@NotNull Path repoPath){
      try{
         RepositoryLayout storage=RepositoryLayout.discover(repoPath, repoPath, true);
         return new ConversationKey2(repoPath, storage.getCommonDir());
      }
      catch(Exception e){
         log.warn("Could not locate Agent conversation storage for "+repoPath, e);
         return null;
      }
   }
}
