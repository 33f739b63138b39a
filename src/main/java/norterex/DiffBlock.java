/*
 * Base for DiffRange and DiffSegment, holding a nullable DiffSource.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public class DiffBlock
{
   public DiffBlock(@Nullable DiffSource source)
   {
      this.source = source;
   }

   @Nullable
   private final DiffSource source;
}
