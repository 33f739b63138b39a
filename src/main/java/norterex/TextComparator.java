package norterex;

/** Compares two tokens of the same side. */
public interface TextComparator {
    boolean linesEqualFirst(int index1, int index2);

    boolean linesEqualSecond(int index1, int index2);
}
