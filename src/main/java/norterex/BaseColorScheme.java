package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The graph's colours as the theme gives them.
 */
public abstract class BaseColorScheme {
    @NotNull
    protected final ColorLookup lookup;

    protected BaseColorScheme(@NotNull ColorLookup lookup) {
        this.lookup = lookup;
    }

    /** The 16 branch line colours and the HEAD line colour. */
    @NotNull
    public ConnectorColors getConnectorColors() {
        return new ConnectorColors(lookup);
    }

    @NotNull
    public CommitList getHeadColor() {
        return getConnectorColors().getHead();
    }

    /** The line colour where the lanes of several branches meet. */
    @NotNull
    public CommitList getMultipleColor() {
        return CommitList.of(lookup.getColor("graph.connector.multiple"));
    }
}
