package norterex;

/** A row of the refs tree ("All Branches + Tags"): a ref, a remote or a heading, at its depth below the headings. */
abstract class RefTreeNode {
    final int depth;

    RefTreeNode(int depth) {
        this.depth = depth;
    }
}
