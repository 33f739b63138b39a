/*
 * Maps a fixed set of TextLabel keys, given to the constructor, to the ChunkPosition recorded for
 * each. Both methods assert the key came from that set, so an unknown key fails instead of being
 * added.
 */
package norterex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ChunkLookup
{
   public ChunkLookup(List keys)
   {
      this.keys = keys;
      // Storing null makes containsKey true for every known key, even before it has a chunk.
      keys.forEach(lookupKey -> {
         this.indexByKey.put(lookupKey, null);
      });
   }

   @Nullable
   public ChunkPosition findChunk(@NotNull TextLabel key)
   {
      Check.assertTrue(this.indexByKey.containsKey(key));
      // Null means the key is known but has no chunk yet.
      return (ChunkPosition)this.indexByKey.get(key);
   }

   @NotNull
   public ChunkPosition addChunk(TextLabel key, int line, int lineCount, int length)
   {
      Check.assertTrue(lineCount >= 0);
      Check.assertTrue(line >= 0);
      Check.assertTrue(this.indexByKey.containsKey(key));
      ChunkPosition chunk = new ChunkPosition(line, lineCount, length);
      this.indexByKey.put(key, chunk);
      return chunk;
   }

   private final Map indexByKey = new HashMap();
   @NotNull
   final List keys;
}
