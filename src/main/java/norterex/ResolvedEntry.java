/*
 * Holds a path with an optional owner and its own copies of the entries and children lists,
 * exposing them through ResolvedBase's overridable getters.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ResolvedEntry extends ResolvedBase {
    private final List entries;
    private final List children;
    private final EntryOwner owner;

    ResolvedEntry(@NotNull RelativePath path, @Nullable EntryOwner owner, @Nullable List entries, @Nullable List children) {
        if (path == null) {
            throwNullArgument(0);
        }
        super(path);
        // The owner must describe the same path. Null lists stay null rather than becoming empty,
        // so the getters can return null.
        Check.assertTrue(owner == null || owner.getPath().equals(path));
        this.owner = owner;
        this.entries = entries != null ? new ArrayList(entries) : null;
        this.children = children != null ? new ArrayList(children) : null;
    }

    @Override
    @Nullable
    public EntryOwner getOwner() {
        return owner;
    }

    @Override
    protected List getEntries() {
        return entries;
    }

    @Nullable
    @Override
    protected List getChildren() {
        return children;
    }

    /**
     * Always reports parameter 0, the path, whatever index is passed.
     */
    private static void throwNullArgument(final int arg) {
        final String message = String.format("Argument %s for @NotNull parameter must not be null", "0");
        throw new IllegalArgumentException(message);
    }
}
