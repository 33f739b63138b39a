/*
 * Holds the sort and grouping choice for one file list and stores it in ConfigStore under keys
 * built from a prefix, with separate factories for the working tree and the graph file lists.
 * Values are read once at construction; the menu check items call private setters that store a
 * changed value and then notify every registered listener in the order added. Changing the
 * grouping also removes the stored group state key.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class SortGroupSettings {
   private final List listeners;
   private final ConfigStore cfg;
   private final String sortKey;
   private final String groupKey;
   private final String groupStateKey;
   private boolean sortByName;
   private GroupBy groupBy;

   public static SortGroupSettings forWorkingTree(@NotNull ConfigStore cfg){
      // Working tree files are sorted by path unless configured otherwise.
      return new SortGroupSettings(cfg, "std.wtFiles", false);
   }

   public static SortGroupSettings forGraph(@NotNull ConfigStore cfg){
      // Graph files are sorted by file name unless configured otherwise.
      return new SortGroupSettings(cfg, "std.graphFiles", true);
   }

   private SortGroupSettings(@NotNull ConfigStore cfg, String keyPrefix, boolean sortByNameDefault){
      this.listeners=new ArrayList();
      this.cfg=cfg;
      this.sortKey=keyPrefix+".sortByName";
      this.groupKey=keyPrefix+".groupBy";
      this.groupStateKey=keyPrefix+".groupByState";
      this.sortByName=cfg.getBoolean(this.sortKey, sortByNameDefault);
      // Any stored value other than "state" or "ext", including "none" or a missing key, falls
      // back to no grouping.
      this.groupBy=switch(cfg.getString(this.groupKey, "")){
         case "state" -> GroupBy.State;
         case "ext" -> GroupBy.Extension;
         default -> GroupBy.None;
      };
   }

   public boolean isSortByName(){
      return this.sortByName;
   }

   private void setSortByName(boolean sortByName){
      // Unchanged values are neither stored nor announced to listeners.
      if(this.sortByName==sortByName){
         return;
      }
      this.sortByName=sortByName;
      this.cfg.setBoolean(this.sortKey, sortByName);
      this.notifyListeners();
   }

   @NotNull
   public GroupBy getGroupBy(){
      return this.groupBy;
   }

   private void setGroupBy(@NotNull GroupBy value){
      if(this.groupBy==value){
         return;
      }
      this.groupBy=value;
      this.cfg.setString(this.groupKey, switch(value){
         case None -> "none";
         case State -> "state";
         case Extension -> "ext";
      });
      // Stored state for the previous grouping is dropped when the grouping mode changes.
      this.cfg.remove(this.groupStateKey);
      this.notifyListeners();
   }

   public void populateMenu(ActionSink actions){
      actions.addSeparator();
      // The two sort items are mutually exclusive: "Sort by Path" is checked when sortByName is
      // false.
      actions.add(MenuItemFactory.createCheckItem("Sort by Path", !this.sortByName, ()->this.setSortByName(false)));
      actions.add(MenuItemFactory.createCheckItem("Sort by File Name", this.sortByName, ()->this.setSortByName(true)));
      actions.addSeparator();
      // Check marks reflect the values at the time the menu is built.
      actions.add(this.createGroupByItem("No Grouping", GroupBy.None));
      actions.add(this.createGroupByItem("Group by State", GroupBy.State));
      actions.add(this.createGroupByItem("Group by Extension", GroupBy.Extension));
   }

   public void addListener(Runnable listener){
      // Listeners are kept for the life of this object; there is no removal.
      this.listeners.add(listener);
   }

   @NotNull
   private Action2 createGroupByItem(String text, GroupBy value){
      return MenuItemFactory.createCheckItem(text, this.groupBy==value, ()->this.setGroupBy(value));
   }

   private void notifyListeners(){
      for(Runnable listener:(List<Runnable>)this.listeners){
         listener.run();
      }
   }
}
