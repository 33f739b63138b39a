package norterex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One ref label of a graph row: a local ref (or HEAD) alone, or a remote-tracking ref with or
 * without a third ref shown beside it, or that third ref alone. Each part is a pair of the
 * label's style and the ref's name; a resolved row is summed up in the row's "n refs" label
 * instead of being painted on its own.
 */
public final class RefRow implements Iterable<ChangeBatch<ChangeInfo, String>> {
    @Nullable
    private final ChangeBatch<ChangeInfo, String> first;
    @Nullable
    private final ChangeBatch<ChangeInfo, String> second;
    @Nullable
    private final ChangeBatch<ChangeInfo, String> third;
    private final boolean resolved;

    RefRow(@Nullable ChangeBatch<ChangeInfo, String> first, @Nullable ChangeBatch<ChangeInfo, String> second,
           @Nullable ChangeBatch<ChangeInfo, String> third, boolean resolved) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.resolved = resolved;
    }

    public boolean isOnlyFirst() {
        return first != null && second == null && third == null;
    }

    public boolean isOnlySecond() {
        return first == null && second != null && third == null;
    }

    public boolean isSecondAndThird() {
        return first == null && second != null && third != null;
    }

    public boolean isOnlyThird() {
        return first == null && second == null && third != null;
    }

    /** The label's style: that of its first part (the local ref, else the remote one, else the third). */
    @Nullable
    public ChangeInfo getInfo() {
        return iterator().next().first;
    }

    @Nullable
    public ChangeInfo getFirst() {
        return first != null ? first.first : null;
    }

    @Nullable
    public String getFirstName() {
        return first != null ? first.second : null;
    }

    @Nullable
    public ChangeInfo getSecond() {
        return second != null ? second.first : null;
    }

    public int getPairCount() {
        return pairs().size();
    }

    public boolean isResolved() {
        return resolved;
    }

    @NotNull
    @Override
    public Iterator<ChangeBatch<ChangeInfo, String>> iterator() {
        return pairs().iterator();
    }

    @NotNull
    private List<ChangeBatch<ChangeInfo, String>> pairs() {
        List<ChangeBatch<ChangeInfo, String>> pairs = new ArrayList<>(3);
        if (first != null) {
            pairs.add(first);
        }
        if (second != null) {
            pairs.add(second);
        }
        if (third != null) {
            pairs.add(third);
        }
        return pairs;
    }
}
