package norterex;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * Set of commit indexes in ascending order.
 */
class SortedIndexSet implements Iterable<Integer> {
    private final TreeSet<Integer> indexes = new TreeSet<>();

    public void add(int index) {
        indexes.add(index);
    }

    public void push(int index) {
        indexes.add(index);
    }

    public void remove(int index) {
        indexes.remove(index);
    }

    public boolean removeAll(SortedIndexSet other) {
        return indexes.removeAll(other.indexes);
    }

    public int first() {
        return indexes.first();
    }

    public int pollFirst() {
        return indexes.pollFirst();
    }

    public int size() {
        return indexes.size();
    }

    public boolean isEmpty() {
        return indexes.isEmpty();
    }

    public void clear() {
        indexes.clear();
    }

    /**
     * The tree keeps no space for removed entries, so there is nothing to release.
     */
    public void compact() {
    }

    @Override
    public Iterator<Integer> iterator() {
        return indexes.iterator();
    }
}
