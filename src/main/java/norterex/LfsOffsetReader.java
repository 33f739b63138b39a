/*
 * Reads the owning LfsBlob through an LfsOffsetConsumer built from this reader and the caller's
 * consumer, so the stored offset is available to that wrapper. The read itself, including the
 * lfsSeen reset, is done by the blob.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class LfsOffsetReader implements ContentSource {
   /**
    * Set from the index given to LfsBlob.withIndex.
    */
   final int offset;
   final LfsBlob owner;

   LfsOffsetReader(LfsBlob owner, int index) {
      this.owner = owner;
      offset = index;
   }

   @Override
   @Nullable
   public Object read(@NotNull StreamConsumer consumer) throws RepositoryException {
      if (consumer == null) {
         throwNullArgument(0);
      }
      return owner.read(new LfsOffsetConsumer(this, consumer));
   }

   private static void throwNullArgument(int index) {
      String format = "Argument %s for @NotNull parameter must not be null";
      Object[] args = new Object[1];
      args[0] = "0";
      String message = String.format(format, args);
      RuntimeException exception;
      switch(index) {
      default:
         exception = new IllegalArgumentException(message);
      }
      throw exception;
   }
}
