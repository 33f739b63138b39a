/*
 * Holds one row of the branch list, built by a factory for one of four kinds: group name text,
 * branch node, ahead/behind pair, or pull request. The constructor checks the kind combination and
 * derives the key that the panel uses to carry the selection across rebuilds. withText copies a
 * row with its group name attached and keeps the key.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BranchListRow {
    public static BranchListRow ofText(final @NotNull String info) {
        return new BranchListRow(null, null, null, null, null, null, null, info);
    }

    public static BranchListRow ofNode(final @NotNull RefItem node,
                                       final @Nullable RefItem refItem,
                                       final @Nullable CiStatus refConnectorLabel,
                                       final @Nullable WorktreeInfo color,
                                       final @Nullable PullRequestTerms contributorLabels) {
        return new BranchListRow(node, null, refItem, null, refConnectorLabel, color, contributorLabels, null);
    }

    public static BranchListRow ofCommit(final @NotNull PullRequest commit,
                                         final @Nullable CiStatus refConnectorLabel,
                                         final @NotNull PullRequestTerms contributorLabels) {
        return new BranchListRow(null, null, null, commit, refConnectorLabel, null, contributorLabels, null);
    }

    public static BranchListRow ofPair(
            final @NotNull BranchRefPair pair,
            final @Nullable CiStatus refConnectorLabel) {
        return new BranchListRow(null, pair, null, null, refConnectorLabel, null, null, null);
    }

    private BranchListRow(
            final @Nullable RefItem node,
            final @Nullable BranchRefPair pair,
            final @Nullable RefItem refKeyItem,
            final @Nullable PullRequest commit,
            final @Nullable CiStatus status,
            final @Nullable WorktreeInfo color,
            final @Nullable PullRequestTerms contributorLabels,
            final @Nullable String text) {
        this.node = node;
        this.pair = pair;
        this.refKey = refKeyItem;
        this.commit = commit;
        this.status = status;
        this.tag = color;
        this.styles = contributorLabels;
        this.text = text;
        // The XOR of four flags requires an odd number of them to hold; for rows from the
        // factories exactly one holds. A node row given text by withText still passes, because
        // isTextRow is then false.
        Check.assertTrue((node != null) ^ (pair != null) ^ ((commit != null) && (contributorLabels != null)) ^ (isTextRow()));

        // Text rows key on their text. Every other row keys on a pull-request id or a ref, so a
        // row copied by withText keeps the key of the row it came from.
        key = isTextRow() ? Check.notNull(text) : keyOf(node, pair, commit);
    }

    public boolean isTextRow() {
        // Only a row with text and no node, pair or pull request counts as text; a grouped branch
        // row carries text but is not a text row.
        return (text != null) && (node == null) && (pair == null) && (commit == null);
    }

    @Override
    public String toString() {
        if (isTextRow()) {
            return Check.notNull(text);
        }

        if (commit != null) {
            return commit.toString();
        }

        if (pair != null) {
            return pair.branch.toString();
        }

        return node.toString();
    }

    @NotNull
    final BranchListRow withText(@Nullable final String text) {
        // A null text returns the same instance, so rows outside any group are not copied.
        return (text == null) ? this : new BranchListRow(node, pair, this.refKey, commit, status, tag, styles, text);
    }

    final Object key;
    public final RefItem node;
    public final BranchRefPair pair;
    public final @Nullable RefItem refKey;
    public final PullRequest commit;
    public final @Nullable CiStatus status;
    public final @Nullable WorktreeInfo tag;
    public final @Nullable PullRequestTerms styles;
    public final @Nullable String text;

    @NotNull
    private static Object keyOf(
            final @Nullable RefItem node,
            final @Nullable BranchRefPair pair,
            final @Nullable PullRequest commit) {
        // A pull-request id is preferred, then the pair's upstream ref, then the node's ref, which
        // must then be non-null.
        if (commit != null) {
            return commit.getId();
        } else if (pair != null) {
            return pair.branch.getRef();
        } else {
            return Check.notNull(node).getRef();
        }
    }
}
