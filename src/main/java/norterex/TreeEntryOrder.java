package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The order of entries in a git tree: by name bytes, where a tree's name counts as ending with '/'.
 */
final class TreeEntryOrder {
    private TreeEntryOrder() {
    }

    static int compare(byte @NotNull [] a, int aOffset, int aLength, boolean aTree, byte @NotNull [] b, int bOffset, int bLength, boolean bTree) {
        int length = Math.min(aLength, bLength);
        for (int i = 0; i < length; i++) {
            int cmp = (a[aOffset + i] & 0xff) - (b[bOffset + i] & 0xff);
            if (cmp != 0) {
                return cmp;
            }
        }
        int aNext = aLength > length ? a[aOffset + length] & 0xff : aTree ? '/' : 0;
        int bNext = bLength > length ? b[bOffset + length] & 0xff : bTree ? '/' : 0;
        return aNext != bNext ? aNext - bNext : aLength - bLength;
    }
}
