/*
 * Supplies colors and a style for ref labels in a graph view. All five colors are looked up once
 * by key in the constructor. colorFor picks the tag, remote, local or other-branch color for a
 * change, and pickStyle gives every row the NORMAL style.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;

public final class RefLabelColors implements RefColorProvider, RefStyleProvider {
    private final Color tagColor;
    private final Color localBranchColor;
    private final Color remoteBranchColor;
    private final Color otherBranchColor;
    private final Color refBorderColor;

    public RefLabelColors(ColorLookup colorLookup) {
        this.tagColor = colorLookup.getColor("graph.tag");
        this.localBranchColor = colorLookup.getColor("graph.branch.local");
        this.remoteBranchColor = colorLookup.getColor("graph.branch.remote");
        this.otherBranchColor = colorLookup.getColor("graph.branch.other");
        this.refBorderColor = colorLookup.getColor("graph.ref.border");
    }

    @Override
    public Color colorFor(ChangeInfo ref) {
        // The cast requires each ChangeInfo passed here to be a RevisionNode. A tag wins over
        // branch kind, and remote is tested before local, so a ref reporting both gets the remote
        // color.
        RevisionNode refId = (RevisionNode)ref;
        if (refId.getTag() != null) {
            return this.tagColor;
        } else if (refId.isRemote()) {
            return this.remoteBranchColor;
        } else {
            return refId.isLocal() ? this.localBranchColor : this.otherBranchColor;
        }
    }

    @Override
    public Color getBorderColor() {
        return this.refBorderColor;
    }

    @NotNull
    public RefStyle defaultStyle(@NotNull AbstractTreeNode ref) {
        return RefStyle.NORMAL;
    }

    @Override
    @NotNull
    public RefStyle pickStyle(@NotNull NodeGraphRow node) {
        return this.defaultStyle((AbstractTreeNode)node);
    }
}
