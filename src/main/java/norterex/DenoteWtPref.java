/*
 * Boolean preference, default false and applied without restart, that RepositoryTabs reads to
 * prefix labels of marked repositories with "* ".
 */
package norterex;

import com.miratra.q.core.prop.QPropDescB;

class DenoteWtPref extends com.miratra.q.core.prop.@QPropDescB(
   key="standard.tabBar.denoteWtModifications",
   needsRestart=false,
   def=false,
   desc="Set this option to `true` to denote working tree modifications in the Standard window tab bar."
      +" This will only work for repositories which have already been refreshed/loaded"
      +" (which is usually not the case after restarting NorteRex)."
) BooleanProp{
}
