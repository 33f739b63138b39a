/*
 * Holds both compare documents with their line views and link buffers, and serves as the DiffInput
 * for background comparisons. applyResult loads new text for each side, records whether each side
 * has blocks, and links every line to one equal node per side. InnerlineDiffRunner.computeDiff
 * later relinks the lines and stores the resulting changes through setChanges. getBlocks returns
 * those stored changes, which the next comparison reuses when moved blocks are off.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TwoSidedDiffInput implements DiffInput {
    private final CompareDocument leftDocument;
    private final CompareDocument rightDocument;
    private final DocumentLines leftLines;
    private final DocumentLines rightLines;
    private final SideBuffer leftSide;
    private final SideBuffer rightSide;
    /**
     * Set by applyResult from whether each side's list was non-null; InnerlineDiffRunner.start
     * runs a background comparison only when both are true.
     */
    private boolean leftHasBlocks;
    private boolean rightHasBlocks;
    private DiffCountListener listener;
    /**
     * Replaced by a copy in setChanges and exposed read-only through getBlocks.
     */
    private List changes = new ArrayList();
    private boolean hasMoves;
    /**
     * Language given to the last applyResult, and Language.None until then.
     */
    private Language options = Language.None;

    public TwoSidedDiffInput(@NotNull CompareDocument leftDocument, @NotNull CompareDocument rightDocument) {
        this.leftDocument = leftDocument;
        this.rightDocument = rightDocument;
        this.leftLines = new DocumentLines(leftDocument);
        this.rightLines = new DocumentLines(rightDocument);
        this.leftSide = new SideBuffer();
        this.rightSide = new SideBuffer();
        // Pairs an EQUAL node on each buffer, as applyResult also does after clearing them.
        LinkedSide left = new LinkedSide(this.leftSide, LinkKind.EQUAL);
        LinkedSide right = new LinkedSide(this.rightSide, LinkKind.EQUAL);
        right.pairWith(left);
    }

    @Override
    public boolean isDisposed() {
        return this.leftDocument.isDisposed() || this.rightDocument.isDisposed();
    }

    @Override
    @NotNull
    public DiffSide getLeft() {
        // Each call wraps the line view in a new SideSnapshot, so text and revision are read when
        // asked for.
        return new SideSnapshot(this.leftLines);
    }

    @Override
    @NotNull
    public DiffSide getRight() {
        return new SideSnapshot(this.rightLines);
    }

    @Override
    public List getBlocks() {
        // The view wraps the current list, and setChanges replaces that list rather than changing
        // it, so an earlier view keeps the old changes.
        return Collections.unmodifiableList(this.changes);
    }

    @Override
    @NotNull
    public Language getOptions() {
        return this.options;
    }

    @NotNull
    public SideBuffer getLeftSide() {
        return this.leftSide;
    }

    @NotNull
    public SideBuffer getRightSide() {
        return this.rightSide;
    }

    public boolean isLeftHasBlocks() {
        return leftHasBlocks;
    }

    public boolean isRightHasBlocks() {
        return rightHasBlocks;
    }

    /**
     * Counts are dropped when no listener has been set.
     */
    public void notifyCounts(int added, int removed, int changed) {
        if (this.listener != null) {
            this.listener.countsChanged(added, removed, changed);
        }
    }

    public void setListener(@NotNull DiffCountListener listener) {
        this.listener = listener;
    }

    /**
     * The first list fills the left document and the second the right. A null list marks that side
     * as having neither blocks nor content, while an empty list still counts as having blocks and
     * content. Returns true if at least one side got a non-empty list.
     */
    public boolean applyResult(@Nullable List assignment, @Nullable List blocks, boolean discard, @Nullable LineInfo left, @Nullable LineInfo right, @NotNull Language options) {
        this.leftHasBlocks = assignment != null;
        this.rightHasBlocks = blocks != null;
        // Clearing both buffers discards the previous result's link nodes before the new equal
        // pair is made.
        this.leftSide.clear();
        this.rightSide.clear();
        this.options = options;
        LinkedSide leftSide = new LinkedSide(this.leftSide, LinkKind.EQUAL);
        LinkedSide rightSide = new LinkedSide(this.rightSide, LinkKind.EQUAL);
        rightSide.pairWith(leftSide);
        // Both sides are filled before the results are combined, so the right side is loaded even
        // when the left reports lines.
        boolean leftChanged = TwoSidedDiffInput.fillSide(leftSide, this.leftDocument, assignment, discard, left, options);
        boolean rightChanged = TwoSidedDiffInput.fillSide(rightSide, this.rightDocument, blocks, discard, right, options);
        return leftChanged || rightChanged;
    }

    @NotNull
    public DocumentLines getLeftLines() {
        return this.leftLines;
    }

    @NotNull
    public DocumentLines getRightLines() {
        return this.rightLines;
    }

    public boolean hasMoves() {
        return this.hasMoves;
    }

    void setChanges(List changes, boolean hasMoves) {
        // Copies the list, so later changes to the caller's list do not reach getBlocks.
        this.changes = new ArrayList<>(changes);
        this.hasMoves = hasMoves;
    }

    private static boolean fillSide(@NotNull LinkedSide side, @NotNull CompareDocument document, @Nullable List assignment, boolean discard, @Nullable LineInfo line, @NotNull Language options) {
        // Null and empty lists differ here only in the content flag, and both return false.
        if (assignment == null || assignment.isEmpty()) {
            // a side without lines still gets a single empty line linked to the node
            document.setLines(Collections.singletonList(""), discard, Collections.singletonList(new DiffDocumentAdapter(side)), null, options);
            document.setHasContent(assignment != null);
            return false;
        }
        document.setHasContent(true);
        // One adapter per line, all pointing at the same node, so every line starts linked as
        // equal until computeDiff relinks them.
        ArrayList<DiffDocumentAdapter> entries = new ArrayList<>(assignment.size());
        for (int i = 0; i < assignment.size(); ++i) {
            entries.add(new DiffDocumentAdapter(side));
        }
        document.setLines(assignment, discard, entries, line, options);
        return true;
    }
}
