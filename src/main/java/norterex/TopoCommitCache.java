/*
 * Memoizes commit infos by id, including null results. It discards all of them whenever the set
 * returned by listPackedCommits changes or a reset is forced. updateShallowCommits must run before
 * getInfo, which otherwise throws BootstrapException. On a miss, getInfo calls the factory and
 * stores whatever it returns.
 */
package norterex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TopoCommitCache {
   private static final Logger LOG = LoggerFactory.getLogger("norterex.core.commit");
   private final Map<CommitId, Commit2> infoCache = new HashMap();
   private boolean initialized;
   private Set shallowCommits = new HashSet();

   public static TopoCommitCache create() {
      return new TopoCommitCache();
   }

   private TopoCommitCache() {
   }

   public void updateShallowCommits(@NotNull Repository6 repository, boolean force) {
      if (repository == null) {
         throwNullArgument(0);
      }
      initialized = true;
      Set<CommitId> commits = repository.listPackedCommits();
      // Comparing against the previous set lets repeated updates keep the cache. The first call
      // compares with the initial empty set.
      if (!shallowCommits.equals(commits) || force) {
         LOG.debug("Shallow commits have changed, resetting topo commit cache.");
         infoCache.clear();
      }
      shallowCommits = new HashSet(commits);
   }

   @Nullable
   Commit2 getInfo(@NotNull CommitId commitId, @NotNull CommitInfoFactory factory, boolean cachedNullAllowed) throws CommitLoadException {
      if (commitId == null) {
         throwNullArgument(1);
      }
      if (factory == null) {
         throwNullArgument(2);
      }
      if (!initialized) {
         throw new BootstrapException();
      } else {
         Commit2 info = infoCache.get(commitId);
         if (info == null) {
            // a cached null means the info could not be created before
            if (infoCache.containsKey(commitId) && cachedNullAllowed) {
               return null;
            }
            info = factory.createInfo(commitId);
            infoCache.put(commitId, info);
         }
         return info;
      }
   }

   public int size() {
      return infoCache.size();
   }

   private static void throwNullArgument(int index) {
      String format = "Argument %s for @NotNull parameter must not be null";

      Object[] args = new Object[1];
      switch(index) {
      case 2:
         args[0] = "1";
         break;
      default:
         args[0] = "0";
      }

      String message = String.format(format, args);
      RuntimeException exception;
      switch(index) {
      default:
         exception = new IllegalArgumentException(message);
      }

      throw exception;
   }

}
