package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The comparison of two texts: the changed line blocks and the inner-line changes of the
 * modified ones, with the parsed sides and the strategy that compared the lines.
 */
public final class FileContents2 {
    @NotNull
    private final DocumentSide left;
    @NotNull
    private final DocumentSide right;
    @NotNull
    private final List<ChangeRange> ranges;
    @NotNull
    private final ChangeList2 changeList;
    @NotNull
    private final AlignmentStrategy alignment;

    public FileContents2(@NotNull DocumentSide left, @NotNull DocumentSide right, @NotNull List ranges, @NotNull ChangeList2 changeList,
                         @NotNull AlignmentStrategy alignment) {
        this.left = left;
        this.right = right;
        this.ranges = ranges;
        this.changeList = changeList;
        this.alignment = alignment;
    }

    @NotNull
    public DocumentSide left() {
        return left;
    }

    @NotNull
    public DocumentSide right() {
        return right;
    }

    /** The changed line blocks, in order. */
    @NotNull
    public List<ChangeRange> ranges() {
        return ranges;
    }

    @NotNull
    public List<ChangeRange> getChanges() {
        return ranges;
    }

    /** The inner-line changes of the modified blocks. */
    @NotNull
    public ChangeList2 getChangeList() {
        return changeList;
    }

    @NotNull
    public ChangeList2 matchIndex() {
        return changeList;
    }

    @NotNull
    public AlignmentStrategy alignment() {
        return alignment;
    }
}
