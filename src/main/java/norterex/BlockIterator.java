package norterex;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import norterex.merge.ChangeBlock;
import norterex.merge.ChangePair;

/**
 * The merge editor's regions top to bottom for the common scrolling: the lines between two changes, then a change,
 * and so on; each element holds one key per pane (left, merge, right), which each pane turns into its lines. The key of
 * the lines between two changes is the same object each time it is asked for ({@link #gap}).
 */
final class BlockIterator implements Iterator<Object[]> {
    /** The lines between two change pairs (null: the text's start or end). */
    static final class Gap {
        @Nullable
        final ChangePair before;
        @Nullable
        final ChangePair after;

        private Gap(@Nullable ChangePair before, @Nullable ChangePair after) {
            this.before = before;
            this.after = after;
        }

        @Override
        public String toString() {
            return "gap";
        }
    }

    private static final Map<ChangePair, WeakReference<Gap>> ABOVE = new WeakHashMap<>();
    private static final Map<ChangePair, WeakReference<Gap>> BELOW = new WeakHashMap<>();
    private static final Gap WHOLE = new Gap(null, null);

    private final Iterator<Object[]> regions;

    BlockIterator(@NotNull List changes) {
        final List<Object[]> list = new ArrayList<>();
        ChangePair before = null;
        for (ChangeBlock block : (List<ChangeBlock>) changes) {
            final ChangePair pair = block instanceof ChangeSide side ? side.getPair() : (ChangePair) block;
            final Gap gap = gap(before, pair);
            list.add(new Object[]{gap, gap, gap});
            list.add(new Object[]{pair.getLeftSide(), pair, pair.getRightSide()});
            before = pair;
        }
        final Gap end = gap(before, null);
        list.add(new Object[]{end, end, end});
        regions = list.iterator();
    }

    /** The key of the lines between the two pairs (the one above the first pair, the one below the last, or the whole text). */
    @NotNull
    static synchronized Gap gap(@Nullable ChangePair before, @Nullable ChangePair after) {
        if (after == null && before == null) {
            return WHOLE;
        }
        final Map<ChangePair, WeakReference<Gap>> map = after != null ? ABOVE : BELOW;
        final ChangePair key = after != null ? after : before;
        final WeakReference<Gap> ref = map.get(key);
        final Gap known = ref != null ? ref.get() : null;
        if (known != null && known.before == before && known.after == after) {
            return known;
        }
        final Gap gap = new Gap(before, after);
        map.put(key, new WeakReference<>(gap));
        return gap;
    }

    @Override
    public boolean hasNext() {
        return regions.hasNext();
    }

    @Override
    public Object[] next() {
        return regions.next();
    }
}
