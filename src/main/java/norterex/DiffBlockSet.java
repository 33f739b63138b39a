/*
 * Holds a list of entries plus left and right DiffRange arrays of fixed size, whose slots start
 * out null.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

final class DiffBlockSet {

    final List entries;
    final DiffRange[] leftSpans;
    final DiffRange[] rightSpans;

    public DiffBlockSet(int leftCount, int rightCount) {
        this.entries = new ArrayList();
        this.leftSpans = new DiffRange[leftCount];
        this.rightSpans = new DiffRange[rightCount];
    }
}
