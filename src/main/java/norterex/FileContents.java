/*
 * Abstract base holding both sides of a compared file together with the settings used to compare
 * and write them. It stores per-side LineContents, whitespace and case flags, optional writer
 * factories and separator writers, per-side Labels and Charsets, and a BOM flag. Subclasses supply
 * two keys, a compatibility test and three optional descriptive strings. DiffViewModel reads the
 * sides, the BOM flag and those strings once, in its constructor.
 */
package norterex;

import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FileContents
  {
    public final LineContents leftContents;
    public final LineContents rightContents;
    public final boolean ignoresSpaces;
    public final boolean ignoresCase;
    @Nullable
    public final String lineEndingName;
    @Nullable
    public final WriterFactory leftRange;
    @Nullable
    public final WriterFactory rightRange;
    @Nullable
    public final LineSeparatorWriter leftPatch;
    @Nullable
    public final LineSeparatorWriter rightPatch;
    @NotNull
    public final Labels leftEol;
    @NotNull
    public final Labels rightEol;
    /**
     * DiffViewModel exposes this flag through isCompact.
     */
    public final boolean writesBom;
    @NotNull
    public final Charset leftCharset;
    @NotNull
    public final Charset rightCharset;

    protected abstract Object getKey();

    protected abstract Object getVersionKey();

    protected abstract boolean isCompatibleWith( FileContents comparable );

    /**
     * This and the next two strings feed DiffViewModel.appendDescription, which leaves out any
     * that are null.
     */
    @Nullable
    protected abstract String getEncodingName();

    @Nullable
    protected abstract String getEolName();

    @Nullable
    protected abstract String getLabel();

    /**
     * Six references are required: both LineContents, both eol Labels and both Charsets.
     * Everything else may be null and is stored as given.
     */
    protected FileContents( @NotNull LineContents leftContents, @NotNull LineContents rightContents, boolean ignoresSpaces, boolean ignoresCase, @Nullable String lineEnding, @Nullable WriterFactory leftRange, @Nullable WriterFactory rightRange, @Nullable LineSeparatorWriter leftPatch, @Nullable LineSeparatorWriter rightPatch, @NotNull Labels leftEol, @NotNull Labels rightEol, boolean writesBom, @NotNull Charset leftCharset, @NotNull Charset rightCharset )
      {
        if( leftContents == null )
          {
            throwNullCheck( 0 );
          }
        if( rightContents == null )
          {
            throwNullCheck( 1 );
          }
        if( leftEol == null )
          {
            throwNullCheck( 2 );
          }
        if( rightEol == null )
          {
            throwNullCheck( 3 );
          }
        if( leftCharset == null )
          {
            throwNullCheck( 4 );
          }
        if( rightCharset == null )
          {
            throwNullCheck( 5 );
          }
        this.leftContents = leftContents;
        this.rightContents = rightContents;
        this.ignoresSpaces = ignoresSpaces;
        this.ignoresCase = ignoresCase;
        this.lineEndingName = lineEnding;
        this.leftRange = leftRange;
        this.rightRange = rightRange;
        this.leftPatch = leftPatch;
        this.rightPatch = rightPatch;
        this.leftEol = leftEol;
        this.rightEol = rightEol;
        this.writesBom = writesBom;
        this.leftCharset = leftCharset;
        this.rightCharset = rightCharset;
      }

    /**
     * Final accessors return the same objects as the public fields.
     */
    public final LineContents getLeft()
      {
        return this.leftContents;
      }

    public final LineContents getRight()
      {
        return this.rightContents;
      }

    /**
     * Only argument checks exist here, so it always throws IllegalArgumentException. Each index
     * becomes the parameter's zero-based position: 2 (leftEol) reports 9, and 4 (leftCharset)
     * reports 12 because writesBom sits at 11.
     */
    private static void throwNullCheck( int i ) {
        Object[] objArr = new Object[1];
        switch( i )
        {
            case 1:
                objArr[0] = "1";
                break;
            case 2:
                objArr[0] = "9";
                break;
            case 3:
                objArr[0] = "10";
                break;
            case 4:
                objArr[0] = "12";
                break;
            case 5:
                objArr[0] = "13";
                break;
            default:
                objArr[0] = "0";
                break;
        }
        throw new IllegalArgumentException( String.format( "Argument %s for @NotNull parameter must not be null", objArr ) );
    }

  }
