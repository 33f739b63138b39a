/*
 * Holds two maps plus a label supplier attached to a diff view, with EMPTY as a shared instance
 * that has no entries and a supplier returning "". Both maps are exposed only as read-only views.
 * Content comparison and isEmpty look only at the maps, never at the supplier.
 */
package norterex;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class ExtraData
  {
    public static final ExtraData EMPTY = new ExtraData( Collections.emptyMap(), Collections.emptyMap(), () -> "" );
    private final Map primary;
    private final Map secondary;
    @NotNull
    private final Supplier labelSupplier;

    /**
     * Two instances with equal maps but different label suppliers count as the same. Neither
     * argument may be null, since both are dereferenced directly.
     */
    static public boolean sameContent( ExtraData first, ExtraData second )
      {
        return Objects.equals( first.primary, second.primary ) && Objects.equals( first.secondary, second.secondary );
      }

    /**
     * Wraps the maps in unmodifiable views rather than copies, so later changes to the caller's
     * maps still show through. A null map fails inside Collections.unmodifiableMap.
     */
    ExtraData( Map primary, Map secondary, @NotNull Supplier labelSupplier )
      {
        if( labelSupplier == null )
          {
            throwNullCheck( 0 );
          }
        this.primary = Collections.unmodifiableMap( primary );
        this.secondary = Collections.unmodifiableMap( secondary );
        this.labelSupplier = labelSupplier;
      }

    public Map getPrimary()
      {
        return this.primary;
      }

    public Map getSecondary()
      {
        return this.secondary;
      }

    /**
     * True only when both maps are empty.
     */
    public boolean isEmpty()
      {
        return this.primary.isEmpty() && this.secondary.isEmpty();
      }

    @NotNull
    public Supplier getLabelSupplier()
      {
        Supplier supplier = this.labelSupplier;
        if( supplier == null )
          {
            throwNullCheck( 1 );
          }
        return supplier;
      }

    /**
     * Index 0 is the constructor's labelSupplier, reported as argument 2. Index 1 is
     * getLabelSupplier's return check and raises IllegalStateException.
     */
    private static void throwNullCheck( int i ) {
        String format;
        Object[] objArr;
        String string;
        RuntimeException runtimeException;
        switch( i )
        {
            case 1:
                format = "@NotNull method must not return null";
                break;
            default:
                format = "Argument %s for @NotNull parameter must not be null";
                break;
        }
        switch( i )
        {
            case 1:
                objArr = new Object[0];
                break;
            default:
                objArr = new Object[1];
                break;
        }
        switch( i )
        {
            case 1:
                break;
            default:
                objArr[0] = "2";
                break;
        }
        string = String.format( format, objArr );
        switch( i )
        {
            case 1:
                runtimeException = new IllegalStateException( string );
                break;
            default:
                runtimeException = new IllegalArgumentException( string );
                break;
        }
        throw runtimeException;
    }

  }
