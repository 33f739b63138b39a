package norterex;

/** The corner radius of the rounded boxes drawn in lists and tab bars (ref labels, badges). */
final class Corners {
    private Corners() {
    }

    static int radiusFor(int height) {
        return height < 24 ? 4 : 6;
    }
}
