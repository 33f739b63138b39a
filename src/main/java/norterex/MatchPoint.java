package norterex;

/** A pair of lines, one of each side, that are equal. */
final class MatchPoint {
    final int leftIndex;
    final int rightIndex;

    MatchPoint(int leftIndex, int rightIndex) {
        this.leftIndex = leftIndex;
        this.rightIndex = rightIndex;
    }
}
