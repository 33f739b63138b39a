/*
 * Key for a directed pair of graph painters that compares both ends by object identity, used for
 * lookups in hash sets.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public class NodePair {
    private final CommitLabelPainter source;
    private final CommitLabelPainter target;

    protected NodePair(CommitLabelPainter source, CommitLabelPainter target) {
        this.source = source;
        this.target = target;
    }

    @Override
    public boolean equals(@Nullable Object object) {
        if (object == null || object.getClass() != NodePair.class || ((NodePair)object).source != this.source || ((NodePair)object).target != this.target) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // XOR makes (a, b) and (b, a) hash alike, while equals still tells them apart; both ends
        // must be non-null.
        return source.hashCode() ^ this.target.hashCode();
    }
}
