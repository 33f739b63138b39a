/*
 * Colors branch items by asking the log panel's current graph color scheme for the color of the
 * item's ref. Other item types, and schemes that are not a CommitColorProvider, get null.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.Nullable;

class TreeNodeColorProvider implements ColorProvider {
    final LogPanel model;

    TreeNodeColorProvider(RepositoryTree tree, LogPanel model) {
        this.model = model;
    }

    @Override
    @Nullable
    public Color getColor(ListItem item) {
        if (item instanceof BranchListItem) {
            BranchListItem b = (BranchListItem) item;
            // The scheme from the pending query may be wrapped by a DelegatingScheme, so it is
            // unwrapped before the type check.
            GraphColors scheme = DelegatingScheme.unwrap(model.getPendingQuery());
            if (scheme instanceof CommitColorProvider) {
                CommitColorProvider cp = (CommitColorProvider) scheme;
                return cp.colorOfRef(b.getRef());
            }
        }

        return null;
    }
}
