package norterex;

/** How a graph table decorates its rows: whether all refs are offered to the ref filter as shown ("show all refs"). */
public final class RowDecorationOptions {
    public static final RowDecorationOptions NONE = new RowDecorationOptions(false);

    final boolean showAll;

    public RowDecorationOptions(boolean showAll) {
        this.showAll = showAll;
    }
}
