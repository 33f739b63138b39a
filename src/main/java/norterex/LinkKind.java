/*
 * Fixed set of four link states, equal, changed, added and removed, each a singleton. The private
 * constructor allows no other instances, so each is-method compares by identity, and toString
 * returns a short symbol.
 */
package norterex;

public final class LinkKind implements LineStatus {
    public static final LinkKind EQUAL = new LinkKind("l=");
    public static final LinkKind CHANGED = new LinkKind("l~");
    public static final LinkKind ADDED = new LinkKind("l+");
    public static final LinkKind REMOVED = new LinkKind("l-");
    private final String symbol;

    private LinkKind(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public String toString() {
        return this.symbol;
    }

    public boolean isAdded() {
        return this == ADDED;
    }

    @Override
    public boolean isRemoved() {
        return this == REMOVED;
    }

    @Override
    public boolean isEqual() {
        return this == EQUAL;
    }

    public boolean isChanged() {
        return this == CHANGED;
    }
}
