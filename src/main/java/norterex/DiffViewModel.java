/*
 * Holds one finished two-sided diff view: the file contents, a span index and text source per
 * side, the combined LineMapping, line lists, and optional per-side highlight builders, all fixed
 * at construction. Callers pass a Side2 to pick the left or right member of each pair.
 * Highlighting first runs findPosition on one lookup to register a label, then maps the returned
 * ChunkPosition through the DiffLayout and registers it in the other lookups. Either highlight
 * call therefore leaves the label recorded in the mapping's lookup and in both sides' lookups.
 * Null arguments and null results are reported through throwNullCheck.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DiffViewModel implements ChangeRef
  {
    final FileContents contents;

    /**
     * Returns the chosen side's LineContents, or null when that side's validity is MISSING, so an
     * absent file reads as no revision.
     */
    @Override
    @Nullable
    public Object getRevision(@NotNull Side2 side) {
        final LineContents version = side.isLeft() ? contents.leftContents : contents.rightContents;
        return version.isMissing() ? null : version;
    }
    final CompareResult options;
    @NotNull
    final ActionKind viewport;
    @NotNull
    private final Language fileMode;
    final DiffLayout lineMap;
    @NotNull
    final ExtraData annotations;
    /**
     * Returned by getVersion and shown in toString; nothing else in this class reads it.
     */
    final int version;
    @NotNull
    final Object key;
    /**
     * True when either side's contents has the trailing-newline flag set; one of the two inputs to
     * isChanged.
     */
    private final boolean differs;
    /**
     * True when either side is binary; the other input to isChanged.
     */
    private final boolean ignoresWhitespace;
    /**
     * Filled from contents.getEncodingName() and written after "EOL: " by appendDescription.
     */
    @Nullable
    private final String lineEnding;
    /**
     * Filled from contents.getEolName() and written after "Mode: " by appendDescription.
     */
    @Nullable
    private final String lineMode;
    /**
     * Filled from contents.getLabel() and written last by appendDescription, with no prefix.
     */
    @Nullable
    private final String encodingName;
    @NotNull
    final SpanIndex leftSide;
    @NotNull
    final SpanIndex rightSide;
    @NotNull
    final TextSource leftText;
    @NotNull
    final TextSource rightText;
    /**
     * Returned by getLines(true); relativeLines below is returned by getLines(false).
     */
    @NotNull
    final List absoluteLines;
    @NotNull
    final List relativeLines;
    @NotNull
    final LineMapping mapping;
    /**
     * The left builder's configure(this) result, or null when no builder was passed; the right
     * field works the same way.
     */
    @Nullable
    final DiffViewBuilder leftHighlights;
    @Nullable
    final DiffViewBuilder rightHighlights;
    @NotNull
    final DiffState state;
    @NotNull
    final DiffOptions context;

    DiffViewModel( @NotNull FileContents contents, @NotNull CompareResult options, @NotNull ActionKind viewport, @NotNull DiffLayout lineMap, @NotNull ExtraData annotations, int version, @NotNull Object key, @NotNull List absoluteLines, @NotNull List relativeLines, @NotNull SpanIndex leftSide, @NotNull SpanIndex rightSide, @NotNull LineMapping mapping, @NotNull TextSource leftText, @NotNull TextSource rightText, @Nullable DiffViewBuilder leftHighlightsSource, @Nullable DiffViewBuilder rightHighlightsSource, @NotNull DiffState state, @NotNull DiffOptions context )
      {
        if( contents == null )
          {
            throwNullCheck( 0 );
          }
        if( options == null )
          {
            throwNullCheck( 1 );
          }
        if( viewport == null )
          {
            throwNullCheck( 2 );
          }
        if( lineMap == null )
          {
            throwNullCheck( 3 );
          }
        if( annotations == null )
          {
            throwNullCheck( 4 );
          }
        if( key == null )
          {
            throwNullCheck( 5 );
          }
        if( absoluteLines == null )
          {
            throwNullCheck( 6 );
          }
        if( relativeLines == null )
          {
            throwNullCheck( 7 );
          }
        if( leftSide == null )
          {
            throwNullCheck( 8 );
          }
        if( rightSide == null )
          {
            throwNullCheck( 9 );
          }
        if( mapping == null )
          {
            throwNullCheck( 10 );
          }
        if( leftText == null )
          {
            throwNullCheck( 11 );
          }
        if( rightText == null )
          {
            throwNullCheck( 12 );
          }
        if( state == null )
          {
            throwNullCheck( 13 );
          }
        if( context == null )
          {
            throwNullCheck( 14 );
          }
        this.contents = contents;
        this.options = options;
        this.viewport = viewport;
        // Derived from lineMap, which has already passed its null check above.
        this.fileMode = lineMap.getLanguage();
        this.lineMap = lineMap;
        this.annotations = annotations;
        this.version = version;
        this.key = key;
        this.differs = contents.getLeft().hasTrailingNewline() || contents.getRight().hasTrailingNewline();
        this.ignoresWhitespace = contents.getLeft().isBinary() || contents.getRight().isBinary();
        this.lineEnding = contents.getEncodingName();
        this.lineMode = contents.getEolName();
        this.encodingName = contents.getLabel();
        this.leftSide = leftSide;
        this.rightSide = rightSide;
        this.leftText = leftText;
        this.rightText = rightText;
        this.absoluteLines = absoluteLines;
        this.relativeLines = relativeLines;
        this.mapping = mapping;
        // configure receives this model while state and context are still unassigned; every field
        // set above this line is already in place.
        this.leftHighlights = leftHighlightsSource != null ? leftHighlightsSource.configure( this ) : null;
        this.rightHighlights = rightHighlightsSource != null ? rightHighlightsSource.configure( this ) : null;
        this.state = state;
        this.context = context;
      }

    @Override
    public String toString()
      {
        // Gives for example "<contents> (version=3)", with the contents printed through their own
        // toString.
        return this.contents + " (version=" + this.version + ")";
      }

    public int getVersion()
      {
        return this.version;
      }

    @NotNull
    public SpanIndex getSide( @NotNull Side2 side )
      {
        if( side == null )
          {
            throwNullCheck( 15 );
          }
        // Both side fields were null-checked in the constructor and are final, so the check below
        // guards that invariant, not the caller's input.
        SpanIndex spanIndex = side.isLeft() ? this.leftSide : this.rightSide;
        if( spanIndex == null )
          {
            throwNullCheck( 16 );
          }
        return spanIndex;
      }

    @Override
    @NotNull
    public TextSource getText( @NotNull Side2 side )
      {
        if( side == null )
          {
            throwNullCheck( 17 );
          }
        TextSource textSource = side.isLeft() ? this.leftText : this.rightText;
        if( textSource == null )
          {
            throwNullCheck( 18 );
          }
        return textSource;
      }

    @NotNull
    public LineMapping getLineMapping()
      {
        LineMapping lineMapping = this.mapping;
        if( lineMapping == null )
          {
            throwNullCheck( 19 );
          }
        return lineMapping;
      }

    @Override
    @NotNull
    public List getLines( boolean isAbsolute )
      {
        // true selects absoluteLines, false selects relativeLines.
        List list = isAbsolute ? this.absoluteLines : this.relativeLines;
        if( list == null )
          {
            throwNullCheck( 20 );
          }
        return list;
      }

    @Override
    public void appendDescription( StringBuilder builder )
      {
        // Appends nothing when all three strings are null. Otherwise it appends a comma-separated
        // list in parentheses: with values a, b and c it gives " (EOL: a, Mode: b, c)", and with
        // only the last set it gives " (c)".
        if( this.lineEnding == null && this.lineMode == null && this.encodingName == null )
          {
            return;
          }
        builder.append( " (" );
        if( this.lineEnding != null )
          {
            builder.append( "EOL: " );
            builder.append( this.lineEnding );
          }
        if( this.lineMode != null )
          {
            // A comma goes in only when an earlier part has already been written.
            if( this.lineEnding != null )
              {
                builder.append( ", " );
              }
            builder.append( "Mode: " );
            builder.append( this.lineMode );
          }
        if( this.encodingName != null )
          {
            // The last part needs a separator if either earlier part was written.
            if( this.lineEnding != null || this.lineMode != null )
              {
                builder.append( ", " );
              }
            builder.append( this.encodingName );
          }
        builder.append( ")" );
      }

    /**
     * Registers label at line pos on one side, then at the matching place in the combined mapping,
     * then on the opposite side. A relative pos must lie in [0, getLineCount()) and an absolute
     * pos in [0, lineEnds.length). Any other pos raises a ConsistencyException listing the side,
     * line, flag and both sizes.
     */
    @Override
    public void highlightLine( @NotNull Side2 side, TextLabel label, int pos, boolean absolutePos )
      {
        if( side == null )
          {
            throwNullCheck( 21 );
          }
        SpanIndex spanIndex = side.isLeft() ? this.leftSide : this.rightSide;
        // A relative pos inside the line count skips the inner test. Anything else passes only
        // when it is absolute and inside lineEnds.
        if( absolutePos || pos < 0 || pos >= spanIndex.getLineCount() )
          {
            if( !absolutePos || pos < 0 || pos >= spanIndex.lineEnds.length )
              {
                throw new ConsistencyException( "out-of-bounds.2;isLeft=" + side + ";line=" + pos + ";isAbsolute=" + absolutePos + ";lineCount=" + spanIndex.getLineCount() + ";posToCompactIndex.length=" + spanIndex.lineEnds.length );
              }
          }
        // Here the side's lineEnds take the role of compactPositions and its lineStarts the role
        // of charOffsets, so the label lands in this side's spanLookup first.
        ChunkPosition position = this.findPosition( label, pos, absolutePos, spanIndex.lineEnds, spanIndex.lineStarts, spanIndex.spanLookup );
        // Order matters: placeCaret and placeCaretStart both map from the position that
        // findPosition just returned.
        this.placeCaret( label, position, side );
        this.placeCaretStart( label, position, side );
      }

    @Override
    public void highlightPosition( TextLabel label, int pos, boolean resolve )
      {
        // Without resolve, pos is bounded by the mapping's line count; with resolve, it is bounded
        // by the length of compactPositions. Check.isTrue fails otherwise.
        Check.isTrue( !resolve && pos >= 0 && pos < this.mapping.getLineCount() || resolve && pos >= 0 && pos < this.mapping.compactPositions.length );
        // Registers the label in the mapping's own lookup, then places the same position on both
        // sides through lineMap.lineOf.
        ChunkPosition position = this.findPosition( label, pos, resolve, this.mapping.compactPositions, this.mapping.charOffsets, this.mapping.compactor );
        this.placeCaretEnd( label, position, Side2.LEFT );
        this.placeCaretEnd( label, position, Side2.RIGHT );
      }

    @Override
    @Nullable
    public Configurable getHighlights( @NotNull Side2 side )
      {
        if( side == null )
          {
            throwNullCheck( 22 );
          }
        // May return null for a side whose builder was absent at construction.
        return side.isLeft() ? this.leftHighlights : this.rightHighlights;
      }

    @Override // norterex.ChangeRef
    public boolean isChanged()
      {
        // True when either side has the trailing-newline flag or either side is binary.
        return this.differs || this.ignoresWhitespace;
      }

    @Override
    public boolean isCompact()
      {
        // Reports the contents' writesBom flag.
        return this.contents.writesBom;
      }

    @NotNull
    public ActionKind getViewport()
      {
        ActionKind viewportKind = this.viewport;
        if( viewportKind == null )
          {
            throwNullCheck( 23 );
          }
        return viewportKind;
      }

    @NotNull
    public Language getFileMode()
      {
        Language language = this.fileMode;
        if( language == null )
          {
            throwNullCheck( 24 );
          }
        return language;
      }

    @NotNull
    public CompareOptions getStyle()
      {
        // context was null-checked at construction, but its compareAlgorithm field was not, so a
        // null there surfaces here as IllegalStateException.
        CompareOptions style = this.context.compareAlgorithm;
        if( style == null )
          {
            throwNullCheck( 25 );
          }
        return style;
      }

    @NotNull
    public DiffState getState()
      {
        DiffState options = this.state;
        if( options == null )
          {
            throwNullCheck( 26 );
          }
        return options;
      }

    public FileContents getContents()
      {
        return this.contents;
      }

    @NotNull
    public ExtraData getAnnotations()
      {
        ExtraData store = this.annotations;
        if( store == null )
          {
            throwNullCheck( 27 );
          }
        return store;
      }

    /**
     * Registers label in compactor and returns the resulting position. lastPos is pos for a
     * relative index and compactPositions[pos] for an absolute one. For a relative index the loop
     * walks back from pos over negative charOffsets entries, counting them in inserted. For
     * example, charOffsets [0, -1, -1] with pos 2 gives firstOffset 0 and inserted 2. For an
     * absolute index firstOffset is pos, so the loop stops at once with inserted 0.
     */
    private ChunkPosition findPosition( TextLabel label, int pos, boolean isAbsolute, int[] compactPositions, int[] charOffsets, ChunkLookup compactor )
      {
        int inserted = 0;
        int lastPos = isAbsolute ? compactPositions[pos] : pos;
        int firstOffset = 0;
        for( int i = pos; i >= 0; i-- )
          {
            if( isAbsolute )
              {
                firstOffset = pos;
              }
            else
              {
                firstOffset = charOffsets[i];
              }
            if( firstOffset >= 0 )
              {
                break;
              }
            inserted++;
          }
        // Fails when every entry from pos back to 0 is negative.
        Check.isTrue( firstOffset >= 0 );
        return compactor.addChunk( label, lastPos, firstOffset, inserted );
      }

    /**
     * Places the position in the combined mapping. The line is translated onto side by lineMap,
     * then turned into a mapping index, whose compactPositions entry is the starting offset. The
     * offset then moves forward over following charOffsets entries equal to -1, at most
     * position.lineCount times. addChunk receives the advanced offset, the index and
     * position.lineCount.
     */
    private void placeCaret( TextLabel label, ChunkPosition position, @NotNull Side2 side )
      {
        if( side == null )
          {
            throwNullCheck( 28 );
          }
        int mappedLine = this.lineMap.lineOnSide( position.line, side );
        Check.isTrue( mappedLine >= 0 );
        int found = this.lineMap.mappingIndexOf( mappedLine, true );
        Check.isTrue( found >= 0 );
        int charOffset = this.mapping.compactPositions[found];
        int inserted = position.lineCount;
        // The bound on charOffsets.length - 1 keeps charOffset + 1 inside the array.
        for( int i = 0; charOffset < this.mapping.charOffsets.length - 1 && inserted > 0 && this.mapping.charOffsets[charOffset + 1] == -1; i++ )
          {
            charOffset++;
            inserted--;
          }
        this.mapping.compactor.addChunk( label, charOffset, found, position.lineCount );
      }

    /**
     * Maps the mapping-level line with lineOf and places it on the same side; highlightPosition
     * calls this once per side.
     */
    private void placeCaretEnd( TextLabel label, ChunkPosition position, @NotNull Side2 side )
      {
        if( side == null )
          {
            throwNullCheck( 29 );
          }
        int mappedLine = this.lineMap.lineOf( position.line );
        this.placeCaretAt( label, position, mappedLine, side );
      }

    /**
     * Translates the line through side, then places it on the opposite side, because findPosition
     * has already recorded the originating side.
     */
    private void placeCaretStart( TextLabel label, ChunkPosition position, @NotNull Side2 side )
      {
        if( side == null )
          {
            throwNullCheck( 30 );
          }
        int mappedLine = this.lineMap.lineOnSide( position.line, side );
        this.placeCaretAt( label, position, mappedLine, side.opposite() );
      }

    private void placeCaretAt( TextLabel label, ChunkPosition position, int mappedLine, @NotNull Side2 side )
      {
        if( side == null )
          {
            throwNullCheck( 31 );
          }
        Check.isTrue( mappedLine >= 0 );
        SpanIndex spanIndex = side.isLeft() ? this.leftSide : this.rightSide;
        int compactIndex = this.lineMap.sideIndexOf( mappedLine, side, true );
        Check.isTrue( compactIndex >= 0 );
        int lastLine = spanIndex.lineEnds[compactIndex];
        int inserted = position.lineCount;
        int i = 0;
        while( lastLine < spanIndex.lineStarts.length - 1 && inserted > 0 && spanIndex.lineStarts[lastLine + 1] == -1 )
          {
            lastLine++;
            inserted--;
            i++;
          }
        spanIndex.spanLookup.addChunk( label, lastLine, compactIndex, i );
      }

    @Override // norterex.ChangeRef
    @NotNull
    public TextModel getMapping()
      {
        // Returns the same LineMapping as getLineMapping, typed as its TextModel interface.
        return getLineMapping();
      }

    @Override // norterex.ChangeRef
    @NotNull
    public DiffSpanModel getSideView( @NotNull Side2 other )
      {
        return getSide( other );
      }

    /**
     * Builds and throws the exception for a failed null check. Indices 16, 18–20 and 23–27 are
     * return checks and raise IllegalStateException with no argument. All other indices are
     * parameter checks and raise IllegalArgumentException naming the parameter's zero-based
     * position in its method.
     */
    private static void throwNullCheck( int i ) {
        String format;
        Object[] objArr;
        String string;
        RuntimeException runtimeException;
        switch( i )
        {
            case 16:
            case 18:
            case 19:
            case 20:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                format = "@NotNull method must not return null";
                break;
            default:
                format = "Argument %s for @NotNull parameter must not be null";
                break;
        }
        // The array size matches the format: one slot when it contains %s, none otherwise.
        switch( i )
        {
            case 16:
            case 18:
            case 19:
            case 20:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                objArr = new Object[0];
                break;
            default:
                objArr = new Object[1];
                break;
        }
        // Index 5 (key) reports 6 because version sits at position 5, and 13 (state) reports 16
        // after the two highlight sources. Indices 28–30 report 2, since side is the third
        // parameter of the placeCaret helpers, and 31 reports 3 for placeCaretAt.
        switch( i )
        {
            case 1:
                objArr[0] = "1";
                break;
            case 2:
            case 28:
            case 29:
            case 30:
                objArr[0] = "2";
                break;
            case 3:
            case 31:
                objArr[0] = "3";
                break;
            case 4:
                objArr[0] = "4";
                break;
            case 5:
                objArr[0] = "6";
                break;
            case 6:
                objArr[0] = "7";
                break;
            case 7:
                objArr[0] = "8";
                break;
            case 8:
                objArr[0] = "9";
                break;
            case 9:
                objArr[0] = "10";
                break;
            case 10:
                objArr[0] = "11";
                break;
            case 11:
                objArr[0] = "12";
                break;
            case 12:
                objArr[0] = "13";
                break;
            case 13:
                objArr[0] = "16";
                break;
            case 14:
                objArr[0] = "17";
                break;
            case 16:
            case 18:
            case 19:
            case 20:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                break;
            default:
                objArr[0] = "0";
                break;
        }
        string = String.format( format, objArr );
        switch( i )
        {
            case 16:
            case 18:
            case 19:
            case 20:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                runtimeException = new IllegalStateException( string );
                break;
            default:
                runtimeException = new IllegalArgumentException( string );
                break;
        }
        throw runtimeException;
    }

  }
