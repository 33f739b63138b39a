package norterex;

/** A line listener of panes laid out with the given text metrics; lines are counted from 0. */
abstract class BlockListenerBase implements LineListener {
    final ViewportMetrics metrics;

    BlockListenerBase(ViewportMetrics metrics) {
        this.metrics = metrics;
    }

    @Override
    public void onInsert(int line) {
        Check.isTrue(line >= 0);
    }

    @Override
    public void onDelete(int line) {
        Check.isTrue(line >= 0);
    }
}
