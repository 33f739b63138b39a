/*
 * Combined view mapping each compact line to its left and right indexes. It extends
 * CompactDiffView with two index arrays, per-side range lists and a chunk lookup, all taken from
 * CompactDiffData. DiffViewModel reads charOffsets, compactPositions and compactor directly when
 * placing highlight labels, and uses getLineCount for bounds. getSegment classifies a line by the
 * sides it exists on, getHighlightAt finds the right range covering a line, and indexOf resolves a
 * label to its recorded index.
 */
package norterex;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LineMapping extends CompactDiffView implements TextModel
  {
    /**
     * The same array as data.dataToLeftIndex, not a copy; DiffViewModel skips its -1 and negative
     * entries when placing labels.
     */
    final int[] charOffsets;
    /**
     * The same array as data.dataToRightIndex; DiffViewModel indexes it by mapping position to get
     * a starting offset.
     */
    final int[] compactPositions;
    @NotNull
    final List leftRanges;
    @NotNull
    final List rightRanges;
    /**
     * data.lookup, which Check.notNull requires; DiffViewModel registers labels here.
     */
    @NotNull
    final ChunkLookup compactor;

    /**
     * super runs first, so CompactDiffView receives data, lineMap and lines before the null checks
     * below run.
     */
    LineMapping( @NotNull CompactDiffData data, @NotNull List leftRanges, @NotNull List<DiffSegment> rightRanges, @NotNull DiffLayout lineMap, @NotNull List lines )
      {
        super( data, lineMap, false, lines );
        if( data == null )
          {
            throwNullCheck( 0 );
          }
        if( leftRanges == null )
          {
            throwNullCheck( 1 );
          }
        if( rightRanges == null )
          {
            throwNullCheck( 2 );
          }
        if( lineMap == null )
          {
            throwNullCheck( 3 );
          }
        if( lines == null )
          {
            throwNullCheck( 4 );
          }
        this.charOffsets = data.dataToLeftIndex;
        this.compactPositions = data.dataToRightIndex;
        this.leftRanges = Collections.unmodifiableList( leftRanges );
        this.rightRanges = Collections.unmodifiableList( rightRanges );
        this.compactor = Check.notNull( data.lookup );
        // The containment check is skipped entirely when rightRanges is empty.
        if( !rightRanges.isEmpty() )
          {
            // every change group must lie inside one of the right ranges
            for( ChangeSpan range : (List<ChangeSpan>) getLayout().getSpans() )
              {
                // Each span's side picks which start and end line of a range to compare. The
                // span's start through end must fit, bounds inclusive, inside at least one range.
                Check.isTrue( rightRanges.stream().anyMatch( r -> r.getStartLine( range.getSide().isLeft() ) <= range.getStart() && range.getEnd() <= r.getEndLine( range.getSide().isLeft() ) ) );
              }
          }
      }

    /**
     * compactIndexOf yields the left index and getEnd below yields the right index of the same
     * compact line.
     */
    @Override
    public int compactIndexOf( int i )
      {
        return getLeftIndex( i );
      }

    @Override
    public int getEnd( int i )
      {
        return getRightIndex( i );
      }

    /**
     * With no left ranges every line counts as both. Otherwise the line's left and right indexes
     * decide: both non-negative gives both, only left gives left, only right gives right, and
     * neither falls back to both.
     */
    @Override
    @NotNull
    public LineSide getSegment( int i )
      {
        int leftIndex = getLeftIndex( i );
        int rightIndex = getRightIndex( i );
        if( this.leftRanges.isEmpty() )
          {
            LineSide changeSide = LineSide.both;
            if( changeSide == null )
              {
                throwNullCheck( 5 );
              }
            return changeSide;
          }
        else if( leftIndex >= 0 )
          {
            if( rightIndex >= 0 )
              {
                LineSide changeSide2 = LineSide.both;
                if( changeSide2 == null )
                  {
                    throwNullCheck( 6 );
                  }
                return changeSide2;
              }
            LineSide changeSide3 = LineSide.left;
            if( changeSide3 == null )
              {
                throwNullCheck( 7 );
              }
            return changeSide3;
          }
        else if( rightIndex >= 0 )
          {
            LineSide changeSide4 = LineSide.right;
            if( changeSide4 == null )
              {
                throwNullCheck( 8 );
              }
            return changeSide4;
          }
        else
          {
            LineSide changeSide5 = LineSide.both;
            if( changeSide5 == null )
              {
                throwNullCheck( 9 );
              }
            return changeSide5;
          }
      }

    @Override
    public int indexOf( TextLabel label )
      {
        ChunkPosition found = this.compactor.findChunk( label );
        // Returns -1 when the label was never registered in the lookup.
        return found != null ? found.index : -1;
      }

    @Override
    @NotNull
    public List getSegments()
      {
        // Returns the read-only right ranges; the left ranges are only consulted by getSegment.
        List list = this.rightRanges;
        if( list == null )
          {
            throwNullCheck( 11 );
          }
        return list;
      }

    @Override
    @Nullable
    public DiffSegment getHighlightAt( int i )
      {
        // Linear scan returning the first right range with getStartLine() <= i <= getPairIndex(),
        // both bounds inclusive. With overlapping ranges the earlier one in the list wins. The
        // method returns null when no range covers i.
        for( DiffSegment diffSegment : (List<DiffSegment>) this.rightRanges )
          {
            if( i >= diffSegment.getStartLine() && i <= diffSegment.getPairIndex() )
              {
                return diffSegment;
              }
          }
        return null;
      }

    /**
     * Indices 0–4 are constructor parameters and report their own position. Indices 5–11 are
     * return checks and raise IllegalStateException.
     */
    private static void throwNullCheck( int i ) {
        String format;
        Object[] objArr;
        String string;
        RuntimeException runtimeException;
        switch( i )
        {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                format = "@NotNull method must not return null";
                break;
            default:
                format = "Argument %s for @NotNull parameter must not be null";
                break;
        }
        switch( i )
        {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                objArr = new Object[0];
                break;
            default:
                objArr = new Object[1];
                break;
        }
        switch( i )
        {
            case 1:
                objArr[0] = "1";
                break;
            case 2:
                objArr[0] = "2";
                break;
            case 3:
                objArr[0] = "3";
                break;
            case 4:
                objArr[0] = "4";
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                break;
            default:
                objArr[0] = "0";
                break;
        }
        string = String.format( format, objArr );
        switch( i )
        {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                runtimeException = new IllegalStateException( string );
                break;
            default:
                runtimeException = new IllegalArgumentException( string );
                break;
        }
        throw runtimeException;
    }

  }
