/*
 * Holds the change lists for both documents, one list per array slot. hasNoChanges scans every
 * list on both sides and reports true only when all are empty, which includes arrays of length
 * zero.
 */
package norterex;

import java.util.List;

public class DiffResult2 {
    private final List[] firstChanges;
    private final List[] secondChanges;

    public static boolean hasNoChanges(DiffResult2 result) {
        List[] changeLists = result.firstChanges;
        int count = changeLists.length;

        List changes;
        int i;
        for(i = 0; i < count; ++i) {
            changes = changeLists[i];
            if (changes.size() > 0) {
                return false;
            }
        }

        changeLists = result.secondChanges;
        count = changeLists.length;

        for(i = 0; i < count; ++i) {
            changes = changeLists[i];
            if (changes.size() > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Keeps references to the given arrays, so later edits to them show through the getters.
     */
    public DiffResult2(List[] firstChanges, List[] secondChanges) {
        this.firstChanges = firstChanges;
        this.secondChanges = secondChanges;
    }

    public List[] getFirstChanges() {
        return this.firstChanges;
    }

    public List[] getSecondChanges() {
        return this.secondChanges;
    }

}
