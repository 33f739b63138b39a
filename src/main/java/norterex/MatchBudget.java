package norterex;

/** The alignment work one move detection pass may do. */
final class MatchBudget {
    private static final long LIMIT = 1_000_000_000L;
    private long spent;

    boolean canSpend(long cost) {
        if (spent + cost > LIMIT) {
            spent = LIMIT;
            return false;
        }
        spent += cost;
        return true;
    }

    boolean isExhausted() {
        return spent >= LIMIT;
    }
}
