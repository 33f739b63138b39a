/*
 * Static helpers for file names: case normalization that lowercases only on Windows and macOS,
 * extension lookup, and a path label whose spaces do not break.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NameUtils {

   public static final boolean caseInsensitive = Platform.isWindows() || Platform.isMacOS();

   /**
    * Uses the default-locale toLowerCase. On Linux the string is returned unchanged.
    */
   public static String normalizeCase(@NotNull final String s) {
      return caseInsensitive? s.toLowerCase() : s;
   }

   /**
    * Returns the text after the index found by FileNameUtil. An index of 0, as for a leading dot,
    * or a negative index gives null.
    */
   @Nullable
   public static String getExtension(@NotNull final String name) {
      final int dotIndex = FileNameUtil.indexOfExtension(name);
      if (dotIndex > 0) {
         return name.substring(dotIndex + 1);
      }
      return null;
   }

   @NotNull
   public static String pathToLabel(@NotNull Path path) {
      final String r = PathFormatter.format(path);
      // U+00A0 is a no-break space, so a label does not wrap at the spaces inside the path.
      return r.replace(' ', '\u00A0');
   }

}
