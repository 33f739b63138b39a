/*
 * Presents the owner's agentFilter as an ItemProvider, reading its current item and item list on
 * every call instead of keeping a copy.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ItemProviderAdapter implements ItemProvider {
   final ViewLayout owner;

   ItemProviderAdapter(ViewLayout owner){
      this.owner=owner;
   }

   @Override
   @Nullable
   public Action getCurrentItem(){
      return this.owner.agentFilter.getCurrentItem();
   }

   @Override
   @NotNull
   public List getItems(){
      return this.owner.agentFilter.getItems();
   }
}
