package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The lines of both versions of a text as the changes view lays them out. Besides each side's own lines
 * there is the unified sequence: an unchanged line appears once, and each change block shows its
 * removed lines followed by its added lines. A line of the unified sequence is named by its index there.
 */
final class DiffLayout {
    @NotNull
    private final ItemList left;
    @NotNull
    private final ItemList right;
    @NotNull
    private final ColorSegment[][] leftColors;
    @NotNull
    private final ColorSegment[][] rightColors;
    @NotNull
    private final List[] leftEdits;
    @NotNull
    private final List[] rightEdits;
    @NotNull
    private final Language language;
    @NotNull
    private final ExtraData extraData;
    // for each unified line its line on the left and on the right, or -1
    @NotNull
    private final int[] leftLines;
    @NotNull
    private final int[] rightLines;
    // for each line of a side its unified line
    @NotNull
    private final int[] leftIds;
    @NotNull
    private final int[] rightIds;

    private DiffLayout(@NotNull ItemList left, @NotNull ItemList right, @NotNull ColorSegment[][] leftColors, @NotNull ColorSegment[][] rightColors,
                       @NotNull List[] leftEdits, @NotNull List[] rightEdits, @NotNull Language language, @NotNull ExtraData extraData,
                       @NotNull int[] leftLines, @NotNull int[] rightLines, @NotNull int[] leftIds, @NotNull int[] rightIds) {
        this.left = left;
        this.right = right;
        this.leftColors = leftColors;
        this.rightColors = rightColors;
        this.leftEdits = leftEdits;
        this.rightEdits = rightEdits;
        this.language = language;
        this.extraData = extraData;
        this.leftLines = leftLines;
        this.rightLines = rightLines;
        this.leftIds = leftIds;
        this.rightIds = rightIds;
    }

    /**
     * Lays out the lines of both sides along the change blocks ({@link ChangeRange}s, in order). Without
     * blocks (the sides were not compared) all left lines come first, then all right lines.
     */
    @NotNull
    static DiffLayout create(@NotNull ItemList left, @NotNull ItemList right, @NotNull ColorSegment[][] leftColors, @NotNull ColorSegment[][] rightColors,
                             @Nullable List blocks, @NotNull List[] leftEdits, @NotNull List[] rightEdits, @NotNull Language language,
                             @NotNull ExtraData extraData) {
        int nl = left.size();
        int nr = right.size();
        IntList leftLines = new IntList(nl + nr);
        IntList rightLines = new IntList(nl + nr);
        int l = 0;
        int r = 0;
        if (blocks == null) {
            for (; l < nl; l++) {
                leftLines.add(l);
                rightLines.add(-1);
            }
        } else {
            for (ChangeRange block : (List<ChangeRange>) blocks) {
                for (; l < block.leftStart() && r < block.rightStart(); l++, r++) {
                    leftLines.add(l);
                    rightLines.add(r);
                }
                for (; l <= block.leftEnd(); l++) {
                    leftLines.add(l);
                    rightLines.add(-1);
                }
                for (; r <= block.rightEnd(); r++) {
                    leftLines.add(-1);
                    rightLines.add(r);
                }
            }
            for (; l < nl && r < nr; l++, r++) {
                leftLines.add(l);
                rightLines.add(r);
            }
        }
        for (; l < nl; l++) {
            leftLines.add(l);
            rightLines.add(-1);
        }
        for (; r < nr; r++) {
            leftLines.add(-1);
            rightLines.add(r);
        }

        int[] leftOf = leftLines.toArray();
        int[] rightOf = rightLines.toArray();
        return new DiffLayout(left, right, leftColors, rightColors, leftEdits, rightEdits, language, extraData,
                leftOf, rightOf, idsOf(leftOf, nl), idsOf(rightOf, nr));
    }

    @NotNull
    static DiffLayout withExtraData(@NotNull DiffLayout layout, @NotNull ExtraData extraData) {
        return new DiffLayout(layout.left, layout.right, layout.leftColors, layout.rightColors, layout.leftEdits, layout.rightEdits,
                layout.language, extraData, layout.leftLines, layout.rightLines, layout.leftIds, layout.rightIds);
    }

    @NotNull
    Language getLanguage() {
        return language;
    }

    /** The number of unified lines. */
    int getLineCount() {
        return leftLines.length;
    }

    /** The lines of a side. */
    @NotNull
    List<String> getSide(@NotNull Side2 side) {
        ItemList lines = side.isLeft() ? left : right;
        List<String> result = new ArrayList<>(lines.size());
        for (int i = 0; i < lines.size(); i++) {
            result.add(lines.get(i));
        }
        return result;
    }

    @NotNull
    String getLine(int line, @NotNull Side2 side) {
        return (side.isLeft() ? left : right).get(line);
    }

    /** The text of a line as the view shows it, without its line separator. */
    @NotNull
    String getDisplayText(@NotNull String line, @NotNull Side2 side) {
        return LineEndingUtil.stripTrailingNewlines(line);
    }

    /** The lines of one side. */
    @NotNull
    SideData getSideData(@NotNull Side2 side) {
        return new SideData(this, side);
    }

    /** The unified lines. */
    @NotNull
    SideData getCenterData() {
        return new SideData(this, null);
    }

    /** The unified line of a line of a side. */
    int lineOnSide(int line, @NotNull Side2 side) {
        return (side.isLeft() ? leftIds : rightIds)[line];
    }

    /** The unified line shown at a line of the unified view: the unified lines are its lines. */
    int lineOf(int line) {
        return line;
    }

    /** The line of the unified view that shows a unified line. */
    int mappingIndexOf(int line, boolean exact) {
        return line;
    }

    /** The line of a side that a unified line has there, or -1. */
    int getLineIndex(int line, @NotNull Side2 side) {
        return (side.isLeft() ? leftLines : rightLines)[line];
    }

    /**
     * The line of a side that a unified line has there; for a line that only the other side has,
     * the next line of the side ({@code forward}) or the previous one, or -1 if the side has no line.
     */
    int sideIndexOf(int line, @NotNull Side2 side, boolean forward) {
        int[] lines = side.isLeft() ? leftLines : rightLines;
        for (int i = line; i >= 0 && i < lines.length; i += forward ? 1 : -1) {
            if (lines[i] >= 0) {
                return lines[i];
            }
        }
        int count = (side.isLeft() ? left : right).size();
        return forward ? count - 1 : Math.min(0, count - 1);
    }

    /** The syntax colors of a unified line: of its version on the left if asked for and there is one, else of the right one. */
    @Nullable
    ColorSegment[] getColorSegments(int line, boolean leftSide) {
        int l = leftLines[line];
        int r = rightLines[line];
        return r < 0 || leftSide && l >= 0 ? leftColors[l] : rightColors[r];
    }

    /** The inner-line changes of a unified line, or {@code null}. */
    @Nullable
    List getEquivalentLines(int line) {
        int l = leftLines[line];
        int r = rightLines[line];
        if (r >= 0 && rightEdits[r] != null) {
            return rightEdits[r];
        }
        return l >= 0 ? leftEdits[l] : null;
    }

    int getLeftLineCount() {
        return left.size();
    }

    int getRightLineCount() {
        return right.size();
    }

    /** The text of a unified line: of its right version where it has one. */
    @NotNull
    String getText(int line) {
        int r = rightLines[line];
        return r >= 0 ? right.get(r) : left.get(leftLines[line]);
    }

    /** The extra lines shown after a line of a side. */
    @NotNull
    Object[] getOverrides(int line, @NotNull Side2 side) {
        Map annotations = side.isLeft() ? extraData.getPrimary() : extraData.getSecondary();
        Object annotation = annotations.get(line);
        return annotation != null ? new Object[] {annotation} : new Object[0];
    }

    @NotNull
    private static int[] idsOf(@NotNull int[] lines, int count) {
        int[] ids = new int[count];
        Arrays.fill(ids, -1);
        for (int id = 0; id < lines.length; id++) {
            if (lines[id] >= 0) {
                ids[lines[id]] = id;
            }
        }
        return ids;
    }

    private static final class IntList {
        private int[] values;
        private int size;

        IntList(int capacity) {
            values = new int[Math.max(capacity, 1)];
        }

        void add(int value) {
            if (size == values.length) {
                values = Arrays.copyOf(values, size * 2);
            }
            values[size++] = value;
        }

        int[] toArray() {
            return Arrays.copyOf(values, size);
        }
    }
}
