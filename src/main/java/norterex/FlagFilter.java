/*
 * Row-size wrapper that marks a row as skipped when LogGraphBuilder.shouldKeepCommit returns true
 * for its commit, passing the negate flag through.
 */
package norterex;

class FlagFilter extends DelegatingRowSizes {
    private final boolean negate;

    public FlagFilter(RowSizes rowSizes, boolean negate) {
        super(rowSizes);
        this.negate = negate;
    }

    public boolean matches(CommitEntry commitEntry) {
        return LogGraphBuilder.shouldKeepCommit(commitEntry, this.negate);
    }

    @Override
    public boolean isSkipped(Object object) {
        return this.matches((CommitEntry)object);
    }
}
