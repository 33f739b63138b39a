package norterex;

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

    protected Brush decorate( Brush result, RefItem ref, int pixels ) {
        // Appends a marker after the label of the current branch
        if (DisplayOptions.isCurrentMarkerEnabled() && CurrentBranchUtil.isCurrent( ref )) {
            MarkerPainter footerRenderable = new MarkerPainter( true, pixels);
            result = new PaddedRenderable( this, result, footerRenderable );
        }

        return result;
    }
}
