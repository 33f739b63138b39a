package norterex;

/** How a column of a GridBuilder layout is sized: it takes the width left over. */
public final class ColumnSpec {
    final boolean grow;

    public ColumnSpec() {
        this.grow = true;
    }
}
