/*
 * Wraps the ChangeRange a diff block came from, with no accessor.
 */
package norterex;

public class DiffSource
{
   public DiffSource(ChangeRange sourceFile)
   {
      this.sourceFile = sourceFile;
   }

   private final ChangeRange sourceFile;
}
