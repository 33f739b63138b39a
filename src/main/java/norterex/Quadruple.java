package norterex;

/** Four values returned together (UpdateInstaller's scan: files to copy, to delete, to preserve, directories to delete). */
public final class Quadruple<A, B, C, D> {
    public final A first;
    public final B second;
    public final C third;
    public final D fourth;

    public Quadruple(A first, B second, C third, D fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
