/*
 * Summary label for refs that were not painted one by one: it shows a count such as "3 branches"
 * and supplies a tooltip listing the names. The constructor sums pair counts over all rows and
 * sorts each ref's path into tag names or branch names. appendTooltip sorts both lists, collapses
 * runs of numbered tags into ranges, and prints at most 20 entries per list.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.Nullable;

class RefGroupItem extends GraphElement {
    /**
     * X passed to drawTagLabel; paint uses its own x argument only for the bounds.
     */
    private final int width2;
    private final Color textColor;
    private final Color fillColor;
    private final Color borderColor;
    private final List rows;
    private final int refCount;
    private final List branchNames;
    private final List tagNames;

    protected RefGroupItem(List rows, int width2, @Nullable Color textColor, @Nullable Color fillColor, @Nullable Color borderColor, CommitLabelPainter context) {
        super(context, Integer.MAX_VALUE);
        this.rows = rows;
        this.width2 = width2;
        this.textColor = textColor;
        this.fillColor = fillColor;
        this.borderColor = borderColor;

        int count = 0;
        for (RefRow row : (List<RefRow>) rows) {
            count += row.getPairCount();
        }
        refCount = count;

        branchNames = new ArrayList();
        tagNames = new ArrayList();
        for (RefRow row : (List<RefRow>) rows) {
            for (Object item : row) {
                ChangeBatch pair = (ChangeBatch) item;
                ChangeInfo changeInfo = (ChangeInfo) pair.first;
                SignMode signMode = changeInfo.getFormat();
                String name = changeInfo.getPath();
                // A ChangeInfo with a non-null format marks a tag; every other ref counts as a
                // branch.
                List names = signMode != null ? tagNames : branchNames;
                names.add(name);
            }
        }
    }

    @Override
    public int paint(int x, int y, int lineHeight, boolean measure, CellStyle style, GC gc) {
        setBounds(x, lineHeight);

        String refType;
        // "tag(s)" or "branch(es)" is chosen only when all names are of one kind, and "ref(s)"
        // otherwise, including when both lists are empty; the singular is used only when the count
        // is exactly 1.
        if (branchNames.isEmpty() && tagNames.size() > 0) {
            refType = refCount == 1 ? "tag" : "tags";
        } else if (branchNames.size() > 0 && tagNames.isEmpty()) {
            refType = refCount == 1 ? "branch" : "branches";
        } else {
            refType = refCount == 1 ? "ref" : "refs";
        }

        int newY = AbstractRefLabel.drawTagLabel(width2, y, lineHeight, gc, refCount + " " + refType, borderColor, fillColor, textColor, Integer.MAX_VALUE, style.priority);
        setY(newY);
        return newY;
    }

    protected List getRows() {
        return rows;
    }

    protected void appendTooltip(RichTextSink sink) {
        if (branchNames.size() > 0) {
            sink.setBold(true);
            sink.appendText("Branches:");
            sink.setBold(false);
            // Sorting changes the stored list itself. With max starting at 20, names 1 to 20 are
            // printed and the 21st prints "..." instead and stops.
            branchNames.sort(ColorOrder.ORDER);
            int max = 20;
            for (Object o : branchNames) {
                String branchName = (String) o;
                sink.setIndent(1);
                if (--max < 0) {
                    sink.appendText("...");
                    break;
                }
                sink.appendText(branchName);
            }
        }
        if (tagNames.size() > 0) {
            if (branchNames.size() > 0) {
                sink.setIndent(2);
            }
            sink.setBold(true);
            sink.appendText("Tags:");
            sink.setBold(false);
            tagNames.sort(ColorOrder.ORDER);
            // Collapsing runs before the limit means a whole range uses one of the 20 lines.
            collapseRanges(tagNames, "tags");
            int max = 20;
            for (Object o : tagNames) {
                String tagName = (String) o;
                sink.setIndent(1);
                if (--max < 0) {
                    sink.appendText("...");
                    break;
                }
                sink.appendText(tagName);
            }
        }
    }

    // Replaces runs of names with consecutive trailing numbers by a single range entry.
    private void collapseRanges(List names, String kind) {
        String prefix = null;
        int start = 0;
        int min = 0;
        int next = 0;

        int i = 0;
        // Example: sorted [rc1, rc2, rc3, rc4, x] starts a run at rc1 with next=2, and rc2 to rc4
        // raise next to 5. At x, collapseRun replaces four entries with "rc1 ... rc4 (4 tags)" and
        // returns 3, so i drops from 4 to 1, which indexes x in the shortened list.
        while (i < names.size()) {
            String name = (String) names.get(i);
            if (prefix != null) {
                if ((prefix + next).equals(name)) {
                    next++;
                    i++;
                    continue;
                }
                // The name that broke the run is examined again below as a possible start of a new
                // run.
                i -= collapseRun(prefix, start, min, next, names, kind);
                prefix = null;
            }

            ChangeBatch pair = parseTrailingNumber(name);
            if (pair != null) {
                prefix = (String) pair.first;
                start = i;
                min = (Integer) pair.second;
                next = min + 1;
            }

            i++;
        }

        if (prefix != null) {
            collapseRun(prefix, start, min, next, names, kind);
        }
    }

    @Nullable
    private ChangeBatch parseTrailingNumber(String name) {
        int i = name.length();
        while (i-- > 0) {
            char ch = name.charAt(i);
            if (ch < '0' || ch > '9') {
                String numberText = name.substring(i + 1);
                if (numberText.isEmpty() || i == 0) {
                    return null;
                }

                try {
                    String prefix = name.substring(0, i + 1);
                    int value = Integer.parseInt(numberText);
                    return (prefix + value).equals(name) ? new ChangeBatch(prefix, value) : null;
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private int collapseRun(String prefix, int start, int min, int next, List names, String kind) {
        // Only runs of three or more names collapse; shorter ones are left unchanged and 0 is
        // returned.
        int count = next - min;
        if (count < 3) {
            return 0;
        }

        for (int i = 0; i < count; i++) {
            names.remove(start);
        }

        // The range entry takes the run's first slot, and returning count-1 tells the caller how
        // many slots the list lost, so it can step its index back.
        names.add(start, prefix + min + " ... " + prefix + (next - 1) + " (" + count + " " + kind + ")");
        return count - 1;
    }
}
