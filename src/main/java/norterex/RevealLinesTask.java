package norterex;

/** The click action of a gap's arrow: asks the view to show the hidden lines start..end. */
final class RevealLinesTask implements Runnable {
    private final AbstractTextMarkerPainter owner;
    private final int start;
    private final int end;
    private final int target;

    RevealLinesTask(AbstractTextMarkerPainter owner, int start, int end, int target) {
        this.owner = owner;
        this.start = start;
        this.end = end;
        this.target = target;
    }

    @Override
    public void run() {
        owner.model.expand(new ExpandTarget(target, start, end));
    }
}
