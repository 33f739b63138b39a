/*
 * Immutable segment with three line values and a change kind. The constructor checks no ordering
 * among the values.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DiffSegment extends DiffBlock
{
   public DiffSegment(int startLine, int endLine, int pairIndex, @NotNull ChangeKind kind, @Nullable DiffSource source)
   {
      super(source);

      this.startLine = startLine;
      this.endLine = endLine;
      this.pairIndex = pairIndex;
      this.kind = kind;
   }

   @Override
   public String toString()
   {
      return "{"+ this.startLine +","+ this.endLine +","+ this.pairIndex +","+ this.kind +"}";
   }

   public int getStartLine()
   {
      return this.startLine;
   }

   public int getEndLine()
   {
      return this.endLine;
   }

   public int getPairIndex()
   {
      return this.pairIndex;
   }

   public ChangeKind getKind()
   {
      return this.kind;
   }

   /**
    * Returns startLine for the left side and endLine for the other.
    */
   public int getStartLine(boolean leftSide)
   {
      return leftSide ? this.startLine : this.endLine;
   }

   /**
    * Returns endLine for the left side and pairIndex for the other, so values 2, 5, 9 give 2 to 5
    * on the left and 5 to 9 on the right.
    */
   public int getEndLine(boolean leftSide)
   {
      return leftSide ? this.endLine : this.pairIndex;
   }

   private final int startLine;
   private final int endLine;
   private final int pairIndex;
   private final ChangeKind kind;
}
