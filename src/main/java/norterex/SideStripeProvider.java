/*
 * Gives an overview ruler the start, end and color of each diff range for one side, which is fixed
 * at construction. The untyped ruler hooks cast their Object to DiffRange and forward to the typed
 * methods.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;

class SideStripeProvider implements LineColorSource
{
    private final ColorScheme2 settings;
    private final Side2 side;
    final UnifiedChangesView view;

    public SideStripeProvider(UnifiedChangesView view, ColorScheme2 settings, Side2 side)
    {
        // A null side is rejected at once, because every start and end lookup reads it.
        if (side == null)
        {
            throwNullArgument(0);
        }
        this.view = view;
        this.settings = settings;
        this.side = side;
    }

    public int getStripeStart(DiffRange range)
    {
        return range.getStart(side);
    }

    public int getStripeEnd(DiffRange range)
    {
        return range.getEnd(side);
    }

    public Color getStripeColor(@NotNull DiffRange range, @NotNull Color color)
    {
        if (range == null)
        {
            throwNullArgument(1);
        }
        if (color == null)
        {
            throwNullArgument(2);
        }
        // The order of checks decides the color. A range that classifyChange reports as modified
        // takes the modified color first. Otherwise an empty left side means added, an empty right
        // side means removed, and two non-empty sides fall back to modified.
        if (AbstractTextPane.classifyChange(range, Check.notNull(view.fileModel)) == ChangeKind.modified)
        {
            return settings.getModifiedColor();
        }
        if (range.getLength(Side2.LEFT) == 0)
        {
            return settings.getAddedColor();
        }
        else if (range.getLength(Side2.RIGHT) == 0)
        {
            return settings.getRemovedColor();
        }
        else
        {
            return settings.getModifiedColor();
        }
    }

    @Override
    public Color getStripeColorOf(@NotNull Object o, @NotNull Color color)
    {
        return getStripeColor((DiffRange) o, color);
    }

    @Override
    public int getStripeEnd(Object o)
    {
        return getStripeEnd((DiffRange) o);
    }

    @Override
    public int getStripeStart(Object o)
    {
        return getStripeStart((DiffRange) o);
    }

    /**
     * Code 1 reports argument 0, and every other code reports argument 1.
     */
    private static void throwNullArgument(int i)
    {
        Object[] os = new Object[1];
        switch (i)
        {
            case 1:
                os[0] = "0";
                break;
            default:
                os[0] = "1";
                break;
        }
        String s = String.format("Argument %s for @NotNull parameter must not be null", os);
        throw new IllegalArgumentException(s);
    }

}
