package norterex;

/** Two token sequences whose tokens are numbered 0 to {@link #getCount()} - 1. */
interface SequenceSource {
    int getCount();

    int getLeftToken(int i);

    int getRightToken(int i);

    int getLeftLength();

    int getRightLength();

    boolean tokensEqual(int left, int right);
}
