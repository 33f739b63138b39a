/*
 * Stores values by int id in one array whose index 0 holds id base. Put widens the array to cover
 * a new id, shifting old entries so they keep their ids, and freeze returns a copy that rejects
 * further puts.
 */
package norterex;

import java.util.Arrays;

/**
 * Map from int ids to values, stored in an array over the id range seen so far.
 */
class IntMap {
    private Object[] values;
    private int base;
    private boolean frozen;

    IntMap(int capacity) {
        values = new Object[Math.max(0, capacity)];
    }

    public void ensureRange(int minId, int maxId) {
        if (values.length == 0 || minId < base || maxId >= base + values.length) {
            // Example: base 10 with length 5 (ids 10 to 14) and ensureRange(7, 20) give newBase 7,
            // newEnd 21, a 14-slot array, old entries copied from index 3.
            int newBase = values.length == 0 ? minId : Math.min(base, minId);
            int newEnd = values.length == 0 ? maxId + 1 : Math.max(base + values.length, maxId + 1);
            Object[] grown = new Object[newEnd - newBase];
            if (values.length > 0) {
                System.arraycopy(values, 0, grown, base - newBase, values.length);
            }
            values = grown;
            base = newBase;
        }
    }

    public Object get(int id) {
        int index = id - base;
        return index >= 0 && index < values.length ? values[index] : null;
    }

    public void put(int id, Object value) {
        Check.assertTrue(!frozen);
        ensureRange(id, id);
        values[id - base] = value;
    }

    /**
     * Returns a read-only copy.
     */
    public IntMap freeze() {
        IntMap copy = new IntMap(0);
        copy.values = Arrays.copyOf(values, values.length);
        copy.base = base;
        copy.frozen = true;
        return copy;
    }
}
