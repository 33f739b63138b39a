package norterex;

/** How the graph's ref labels show how far a branch is ahead of and behind its upstream: as text or as marks. */
public final class RefDrawerFactory {
    private final boolean aheadBehindAsText;

    private RefDrawerFactory(boolean aheadBehindAsText) {
        this.aheadBehindAsText = aheadBehindAsText;
    }

    public static RefDrawerFactory of(boolean aheadBehindAsText) {
        return new RefDrawerFactory(aheadBehindAsText);
    }
}
