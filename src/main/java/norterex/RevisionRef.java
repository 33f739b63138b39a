package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * What a graph refresh reveals once it is done (a commit, a ref's head or the working tree); the controller turns it into
 * a RevealRequest. Its source names who asked.
 */
public abstract class RevisionRef {
    @Nullable
    private final Object source;

    protected RevisionRef(@Nullable Object source) {
        this.source = source;
    }

    @Nullable
    public Object getSource() {
        return source;
    }
}
