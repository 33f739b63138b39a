/*
 * Turns a commit into the stream shown for a gitlink; the default emits the commit id's hex string
 * as UTF-8.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

public interface PointerFormatter {
   PointerFormatter DEFAULT_FORMATTER = (commit) -> {
      return new ByteArrayInputStream(commit.getId().toHexString().getBytes(StandardCharsets.UTF_8));
   };

   @NotNull
   InputStream format(@NotNull Commit2 commit);
}
