package norterex;

/** The room a row's icon takes in the branch list at a display scale: its width. */
final class DecorationSize {
    final int width;

    DecorationSize(int scale) {
        this.width = BranchTagIcon.heightFor(scale);
    }
}
