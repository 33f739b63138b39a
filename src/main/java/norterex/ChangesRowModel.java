/*
 * Adapts a TextModel to the row hooks of AbstractTextMarkerPainter. The untyped overrides cast
 * their Object argument to TextModel and forward to typed methods, which reject a null model with
 * an IllegalArgumentException and then read the line count or one line's data from it. No row gets
 * a decoration of its own, because findRowStyle returns null for every index.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ChangesRowModel extends AbstractTextMarkerPainter
{
    ChangesRowModel(UnifiedChangesView view, SpacedStyledText textComponent, ColorScheme2 scheme, Expandable expandable, ChangeSet changeSet, LazyRef holder)
    {
        super(textComponent, scheme, expandable, changeSet, holder);
    }

    protected int getRowCount(@NotNull TextModel model)
    {
        if (model == null)
        {
            throwNullArgument(0);
        }
        return model.getLineCount();
    }

    @Nullable
    protected Object getRow(int index, @NotNull TextModel model)
    {
        if (model == null)
        {
            throwNullArgument(1);
        }
        return model.getLineData(index);
    }

    @Nullable
    protected DecorationSpec findRowStyle(int index, @NotNull TextModel model)
    {
        if (model == null)
        {
            throwNullArgument(2);
        }
        return null;
    }

    @Override
    @Nullable
    protected DecorationSpec getRange(int i, @NotNull Object o)
    {
        // A null argument passes the cast and is then rejected by the typed method, while any
        // other object that is not a TextModel throws ClassCastException here.
        return findRowStyle(i, (TextModel) o);
    }

    @Override
    @Nullable
    protected Object getItem(int i, @NotNull Object o)
    {
        return getRow(i, (TextModel) o);
    }

    @Override
    protected int countLines(@NotNull Object o)
    {
        return getRowCount((TextModel) o);
    }

    /**
     * The message names the parameter position: code 0 reports argument 0, and codes 1 and 2
     * report argument 1, which is where the model sits in those callers.
     */
    private static void throwNullArgument(int i)
    {
        Object[] os = new Object[1];
        switch (i)
        {
            case 1:
            case 2:
                os[0] = "1";
                break;
            default:
                os[0] = "0";
                break;
        }
        String s = String.format("Argument %s for @NotNull parameter must not be null", os);
        throw new IllegalArgumentException(s);
    }
}
