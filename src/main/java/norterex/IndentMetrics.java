package norterex;

/** The indentation of one level of the refs tree at a display scale: a ref icon and a gap. */
final class IndentMetrics {
    final int indent;

    IndentMetrics(int scale) {
        this.indent = BranchTagIcon.heightFor(scale) + 4 * scale;
    }
}
