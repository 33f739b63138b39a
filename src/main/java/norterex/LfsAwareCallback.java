/*
 * Wraps a StreamConsumer so that LfsBlob learns which filter produced the stream. A filter name of
 * "lfs" sets the owner's lfsSeen flag, and the name is also passed on when the delegate wants it.
 * Consuming the stream goes straight to the delegate.
 */
package norterex;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

class LfsAwareCallback implements FilterAwareConsumer {
   final StreamConsumer delegate;
   final LfsBlob owner;

   LfsAwareCallback(LfsBlob owner, StreamConsumer delegate) {
      this.owner = owner;
      this.delegate = delegate;
   }

   @Override
   public void setFilterName(@NotNull String header) {
      if (header == null) {
         throwNullArgument(0);
      }
      // This only ever sets the flag to true; LfsBlob.read clears it before each filtered read, so
      // the flag reflects the latest read.
      if ("lfs".equals(header)) {
         owner.lfsSeen = true;
      }
      if (delegate instanceof FilterAwareConsumer) {
         ((FilterAwareConsumer)delegate).setFilterName(header);
      }
   }

   @Override
   public Object consume(@NotNull InputStream stream) throws RepositoryException {
      if (stream == null) {
         throwNullArgument(1);
      }
      return delegate.consume(stream);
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
