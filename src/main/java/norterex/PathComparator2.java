/*
 * Orders path entries as if each were the full byte string parent + '/' + name, compared unsigned.
 * It works directly on the split arrays without concatenating them. Entries with different parents
 * never compare equal, and an ancestor sorts before its descendants.
 */
package norterex;

import java.util.Arrays;
import java.util.Comparator;

public class PathComparator2 implements Comparator {
  private static final PathComparator2 INSTANCE = new PathComparator2();

  public static PathComparator2 getInstance() {
    return INSTANCE;
  }

  private PathComparator2() {
  }

  public int compareEntries(PathEntry e1, PathEntry e2) {
    return compareBytes(e1.parent, e1.name, e2.parent, e2.name);
  }

  /**
   * Equal parents compare by name. When one parent is a prefix of the other, compareParents walks
   * the longer parent. Otherwise the first differing parent byte decides.
   */
  static int compareBytes(byte[] b1Parent, byte[] b1Name, byte[] b2Parent, byte[] b2Name) {
    int iFirstDifference = Arrays.mismatch(b1Parent, b2Parent);
    if (iFirstDifference < 0) {
      return Arrays.compareUnsigned(b1Name, b2Name);
    } else if (iFirstDifference == b1Parent.length) {
      // Example: "a"+"b" against "a/b"+"c". The mismatch is at 1, the length of "a", and
      // compareParents matches "b" fully, giving -1, so a/b precedes a/b/c.
      return compareParents(b1Parent, b1Name, b2Parent) <= 0 ? -1 : 1;
    } else if (iFirstDifference == b2Parent.length) {
      return compareParents(b2Parent, b2Name, b1Parent) <= 0 ? 1 : -1;
    } else {
      return Byte.compareUnsigned(b1Parent[iFirstDifference], b2Parent[iFirstDifference]);
    }
  }

  private static int compareParents(byte[] parent, byte[] name, byte[] otherPath) {
    Check.check(otherPath.length > 0);

    int otherNameStart;
    // A '/' at the shorter parent's length means the longer path continues with a child segment to
    // match against the name. An empty parent means the name starts at index 0.
    if (otherPath[parent.length] == '/') {
      otherNameStart = parent.length + 1;
    } else {
      if (parent.length != 0) {
        return Byte.compareUnsigned((byte)'/', otherPath[parent.length]);
      }

      otherNameStart = 0;
    }

    int iFirstDifference = Arrays.mismatch(name, 0, name.length, otherPath, otherNameStart, otherPath.length);
    if (iFirstDifference != -1 && iFirstDifference != name.length) {
      // The name outlasts the parent segment, so its byte is compared with the '/' that follows in
      // the full path. For example, "b-x" against "b/…" gives '-' before '/'.
      if (iFirstDifference == otherPath.length - otherNameStart) {
        return Byte.compareUnsigned(name[iFirstDifference], (byte)'/');
      } else {
        return Byte.compareUnsigned(name[iFirstDifference], otherPath[otherNameStart + iFirstDifference]);
      }
    } else {
      // An equal name or a name that is a prefix sorts first, since it is an ancestor or a shorter
      // string.
      return -1;
    }
  }

  @Override
  public int compare(Object o1, Object o2) {
    return this.compareEntries((PathEntry)o1, (PathEntry)o2);
  }
}
