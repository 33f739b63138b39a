package norterex;

import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;

public abstract class BaseTreeRenderer<T> extends ColumnRenderer<T> {
    protected final ConnectorColors owner;

    protected BaseTreeRenderer( @NotNull ConnectorColors owner ) {
        super( "" );
        this.owner = owner;
    }

    @Override
    public final int compare( @NotNull T rowA, @NotNull T rowB, boolean al ) {
        throw new BootstrapException();
    }

    /** The width of the laid-out label; a label taller than the row keeps its width. */
    protected int computeTextWidth( int height, @NotNull TextLayout layout ) {
        return layout.getBounds().width;
    }

    /**
     * Draws a label too wide for its room as two parts: the prefix (such as a ref's folder), shortened in the middle,
     * then the name in full, or the name alone shortened if even it doesn't fit.
     */
    protected void drawTrimmed( @NotNull StyledTextBuilder prefix, @NotNull StyledTextBuilder name, int x, int maxWidth,
                                @NotNull TextLayout layout, @NotNull Event event ) {
        TextLayout nameLayout = new TextLayout( event.display );
        try {
            prepareLayout( name, nameLayout, event );
            int nameWidth = nameLayout.getBounds().width;
            if (nameWidth >= maxWidth || prefix.getText().isEmpty()) {
                LayoutTruncation.WITH_SUFFIX.apply( nameLayout, maxWidth, event.gc );
                nameLayout.draw( event.gc, x, centered( nameLayout, event ) );
                return;
            }

            prepareLayout( prefix, layout, event );
            LayoutTruncation.PLAIN.apply( layout, maxWidth - nameWidth, event.gc );
            layout.draw( event.gc, x, centered( layout, event ) );
            nameLayout.draw( event.gc, x + layout.getBounds().width, centered( nameLayout, event ) );
        } finally {
            nameLayout.dispose();
        }
    }

    private static int centered( @NotNull TextLayout layout, @NotNull Event event ) {
        return event.y + (event.height - layout.getBounds().height) / 2;
    }

    protected Brush decorate( Brush result, RefItem ref, int pixels ) {
        // Appends a marker after the label of the current branch
        if (DisplayOptions.isCurrentMarkerEnabled() && CurrentBranchUtil.isCurrent( ref )) {
            MarkerPainter footerRenderable = new MarkerPainter( true, pixels);
            result = new PaddedRenderable( this, result, footerRenderable );
        }

        return result;
    }
}
