/*
 * Resolves commit infos through a TopoCommitCache. On a cache miss it reads the commit from the
 * repository with readTreeOrNull and caches the result, null included. findInfo turns
 * CommitNotFoundException into null and may reuse a cached null. getInfo rereads on a cached null
 * and fails if the result is still null. The constructors that take only a repository build a
 * fresh cache and load its shallow commits at once, because the cache throws BootstrapException
 * until that has happened.
 */
package norterex;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommitInfoLoader {
   @NotNull
   private final Repository6 repository;
   @NotNull
   private final TopoCommitCache cache;

   /**
    * Looks up the head, then every config commit, then each requested id not yet present, all
    * through findInfo, so ids with no info are left out. Example: head H, commits {H, A} and
    * requested {A, B} look up H twice and A and B once each.
    */
   public static Map<CommitId, Commit2> loadInfos(@NotNull GraphData config, @NotNull Set<CommitId> commitIds, @NotNull CommitInfoLoader loader) throws CommitLoadException {
      if (config == null) {
         throwNullArgument(0);
      }
      if (commitIds == null) {
         throwNullArgument(1);
      }
      if (loader == null) {
         throwNullArgument(2);
      }
      Map<CommitId, Commit2> infos = new HashMap();
      CommitId head = config.getHead();
      if (head != null) {
         Commit2 headInfo = loader.findInfo(head);
         if (headInfo != null) {
            infos.put(head, headInfo);
         }
      }
      for (CommitId commitId : (Collection<CommitId>) config.getCommits()) {
         Commit2 commit = loader.findInfo(commitId);
         if (commit != null) {
            infos.put(commitId, commit);
         }
      }
      for (CommitId commitId : commitIds) {
         if (!infos.containsKey(commitId)) {
            Commit2 commit = loader.findInfo(commitId);
            if (commit != null) {
               infos.put(commitId, commit);
            }
         }
      }
      return infos;
   }

   public CommitInfoLoader(@NotNull Config2 config) {
      if (config == null) {
         throwNullArgument(3);
      }
      this(config.getRepository());
   }

   public CommitInfoLoader(@NotNull Repository6 repository) {
      if (repository == null) {
         throwNullArgument(4);
      }
      cache = TopoCommitCache.create();
      this.repository = repository;
      cache.updateShallowCommits(repository, false);
   }

   /**
    * Unlike the other constructors this one does not call updateShallowCommits, so the supplied
    * cache must already have been updated or every lookup throws.
    */
   public CommitInfoLoader(@NotNull TopoCommitCache cache, @NotNull Repository6 repository) {
      if (cache == null) {
         throwNullArgument(5);
      }
      if (repository == null) {
         throwNullArgument(6);
      }
      this.cache = cache;
      this.repository = repository;
   }

   /**
    * Passes cachedNullAllowed false, so a cached null is rebuilt from the repository; a null that
    * survives raises IllegalStateException through index 8.
    */
   @NotNull
   public Commit2 getInfo(@NotNull CommitId commitId) throws CommitLoadException {
      if (commitId == null) {
         throwNullArgument(7);
      }
      Commit2 info = Check.notNull(Check.notNull(cache).getInfo(commitId, (id) -> {
         return repository.readTreeOrNull(commitId);
      }, false));
      if (info == null) {
         throwNullArgument(8);
      }

      return info;
   }

   /**
    * A missing commit is cached as null, and later calls return that null without reading the
    * repository again.
    */
   @Nullable
   public Commit2 findInfo(@NotNull CommitId commitId) throws CommitLoadException {
      if (commitId == null) {
         throwNullArgument(9);
      }
      return Check.notNull(cache).getInfo(commitId, (id) -> {
         try {
            return repository.readTreeOrNull(commitId);
         } catch (CommitNotFoundException e) {
            return null;
         }
      }, true);
   }

   public int cacheSize() {
      return Check.notNull(cache).size();
   }

   /**
    * Index 8 is getInfo's null return and throws IllegalStateException. The other indexes throw
    * IllegalArgumentException naming position 1 for indexes 1 and 6, position 2 for index 2, and
    * position 0 otherwise.
    */
   private static void throwNullArgument(int index) {
      String format = "Argument %s for @NotNull parameter must not be null";
      switch(index) {
      case 8:
         format = "@NotNull method must not return null";
         break;
      default:
         format = "Argument %s for @NotNull parameter must not be null";
      }

      byte argCount;
      switch(index) {
      case 8:
         argCount = 0;
         break;
      default:
         argCount = 1;
      }

      Object[] args = new Object[argCount];
      switch(index) {
      case 8:
         break;
      case 1:
      case 6:
         args[0] = "1";
         break;
      case 2:
         args[0] = "2";
         break;
      default:
         args[0] = "0";
      }

      String message = String.format(format, args);
      RuntimeException exception;
      switch(index) {
      case 8:
         exception = new IllegalStateException(message);
         break;
      default:
         exception = new IllegalArgumentException(message);
      }

      throw exception;
   }

}
