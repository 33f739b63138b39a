/*
 * A pair of line ranges, one per side, with a change kind. Length is end minus start, and the
 * constructor asserts end >= start on each side, so lengths are never negative: left 3 to 7 gives
 * length 4, and equal start and end gives an empty side. The Side-based getters pick the left
 * value when side.isLeft() is true.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DiffRange extends DiffBlock
{
   public DiffRange(int leftStart, int leftEnd, int rightStart, int rightEnd, @NotNull ChangeKind kind, @Nullable DiffSource source)
   {
      super(source);
      Check.assertTrue(leftEnd >= leftStart);
      Check.assertTrue(rightEnd >= rightStart);

      this.leftStart = leftStart;
      this.leftEnd = leftEnd;
      this.rightStart = rightStart;
      this.rightEnd = rightEnd;
      this.kind = kind;
   }


   @Override
   public String toString()
   {
      // Prints, for example, "[3-7 : 5-5] - added" for left 3 to 7 and an empty right side at 5.
      return "["+ leftStart +"-"+ leftEnd +" : "+ rightStart +"-"+ rightEnd +"] - "+ this.kind;
   }

   public int getLeftStart()
   {
      return leftStart;
   }

   public int getLeftEnd()
   {
      return leftEnd;
   }

   public int getRightStart()
   {
      return rightStart;
   }

   public int getRightEnd()
   {
      return rightEnd;
   }

   public int getStart(@NotNull Side2 side)
   {
      return side.isLeft() ? leftStart : rightStart;
   }

   public int getEnd(@NotNull Side2 side)
   {
      return side.isLeft() ? leftEnd : rightEnd;
   }

   /** The changes view's name for getLength. */
   public int getLineCount(@NotNull Side2 side)
   {
      return getLength(side);
   }

   public int getLength(@NotNull Side2 side)
   {
      return side.isLeft() ? leftEnd - leftStart : rightEnd - rightStart;
   }

   @NotNull
   public ChangeKind getKind()
   {
      return this.kind;
   }

   private final int leftStart;
   private final int leftEnd;
   private final int rightStart;
   private final int rightEnd;
   private final ChangeKind kind;
}
