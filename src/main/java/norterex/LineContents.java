/*
 * Holds one side's text as an immutable ItemList of lines, plus flags for trailing newline, binary
 * data and validity, and an optional charset. The constructor appends an empty element when the
 * list is empty or ends in a terminated line, and getLineCount discounts that element. isValid,
 * isMissing and isUnsupported combine the flags; DiffViewModel uses isMissing and the newline and
 * binary flags.
 */
package norterex;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LineContents
  {
    final ItemList lines;
    final boolean hasTrailingNewline;
    private final boolean binary;
    @NotNull
    private final ContentsState validity;
    final Labels lineEnding;
    /**
     * Not final because only the Charset constructor sets it, after delegating; through the other
     * constructor it stays null.
     */
    @Nullable
    private Charset encoding;

    /** The changes view's loaded side (ChangesViewModel.loadSide): text without an encoding was not decoded, and can't be compared as text. */
    public LineContents( List lines, boolean hasTrailingNewline, @Nullable Charset encoding, @NotNull ContentsState validity, @NotNull Labels lineEnding )
      {
        // binary is true exactly when no charset is given. The charset is stored once the other
        // constructor has returned.
        this( lines, hasTrailingNewline, encoding == null, validity, lineEnding );
        this.encoding = encoding;
      }

    public LineContents( List lines, boolean hasTrailingNewline, boolean binary, @NotNull ContentsState validity, @NotNull Labels lineEnding )
      {
        if( validity == null )
          {
            throwNullCheck( 0 );
          }
        if( lineEnding == null )
          {
            throwNullCheck( 1 );
          }
        this.validity = validity;
        this.lineEnding = lineEnding;
        // The list is copied before the append, so the caller's list is left untouched. lines
        // itself must not be null, since isEmpty is called on it.
        if( lines.isEmpty() || Labels.isTerminated( (String) lines.getLast() ) )
          {
            lines = new ArrayList<>( lines );
            lines.add( "" );
          }
        // The stored list is an ItemList copy, so later changes to the argument don't reach it.
        this.lines = ItemList.copyOf( lines );
        this.hasTrailingNewline = hasTrailingNewline;
        this.binary = binary;
      }

    @NotNull
    public ItemList getLines()
      {
        ItemList text = this.lines;
        if( text == null )
          {
            throwNullCheck( 2 );
          }
        return text;
      }

    /**
     * Discounts an empty last element. If "x" counts as terminated, ["x"] is stored as ["x", ""]
     * and counts 1; an empty input becomes [""] and counts 0.
     */
    public int getLineCount()
      {
        if( this.lines.get( this.lines.size() - 1 ).isEmpty() )
          {
            return this.lines.size() - 1;
          }
        return this.lines.size();
      }

    public boolean hasTrailingNewline()
      {
        return this.hasTrailingNewline;
      }

    public boolean isBinary()
      {
        return this.binary;
      }

    @Nullable
    public Charset getEncoding()
      {
        return this.encoding;
      }

    @NotNull
    public ContentsState getValidity()
      {
        ContentsState validity = this.validity;
        if( validity == null )
          {
            throwNullCheck( 3 );
          }
        return validity;
      }

    public boolean isValid()
      {
        // Needs all three: no trailing-newline flag, not binary and VALID. A MISSING or INVALID
        // side is never valid.
        return !this.hasTrailingNewline && !this.binary && this.validity == ContentsState.VALID;
      }

    public boolean isMissing()
      {
        return this.validity == ContentsState.MISSING;
      }

    // binary or unreadable text cannot be compared for moves
    public boolean isUnsupported()
      {
        return this.binary || this.validity == ContentsState.INVALID;
      }

    /**
     * Index 0 (validity) reports argument 3 and index 1 (lineEnding) reports 4. Indices 2 and 3
     * are return checks and raise IllegalStateException.
     */
    private static void throwNullCheck( int i ) {
        String format;
        Object[] objArr;
        String string;
        RuntimeException runtimeException;
        switch( i )
        {
            case 2:
            case 3:
                format = "@NotNull method must not return null";
                break;
            default:
                format = "Argument %s for @NotNull parameter must not be null";
                break;
        }
        switch( i )
        {
            case 2:
            case 3:
                objArr = new Object[0];
                break;
            default:
                objArr = new Object[1];
                break;
        }
        switch( i )
        {
            case 1:
                objArr[0] = "4";
                break;
            case 2:
            case 3:
                break;
            default:
                objArr[0] = "3";
                break;
        }
        string = String.format( format, objArr );
        switch( i )
        {
            case 2:
            case 3:
                runtimeException = new IllegalStateException( string );
                break;
            default:
                runtimeException = new IllegalArgumentException( string );
                break;
        }
        throw runtimeException;
    }
  }
