package norterex;

/** A block of changed lines; ends are inclusive, an empty side has its end one before its start. */
public interface ChangeRange {
    int leftStart();

    int leftEnd();

    int rightStart();

    int rightEnd();

    default int start(Side2 side) {
        return side.isLeft() ? leftStart() : rightStart();
    }

    default int end(Side2 side) {
        return side.isLeft() ? leftEnd() : rightEnd();
    }
}
