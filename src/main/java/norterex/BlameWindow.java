/*
 * A top-level window pairs a read-only text of the file with a SelectableRowList column of
 * AnnotatedLine rows. The constructor only stores the data and builds the title; show creates the
 * widgets on its first call and opens the same shell afterwards. The column redraws as the text
 * scrolls or resizes, marking rows highlights every row of the same commits, and a double click or
 * link reveals a commit in a repository window. The window is registered with the application's
 * tab bar while its shell lives.
 */
package norterex;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import com.miratra.norterex.AppContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Drawable;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A blame window: the file's text with the annotation column (SelectableRowList) beside it, which shows each line's
 * commit, author and date. Made off the UI thread by {@link GitBlameOpener}; its widgets are made when it is shown.
 */
final class BlameWindow implements BlamePage {
    /**
     * Formats instants as calendar dates in the system's zone; LineLabels gets it as the column's
     * date formatter.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());

    @NotNull
    private final TreeKey key;
    @NotNull
    private final List<AnnotatedLine> rows;
    @NotNull
    private final String text;
    @NotNull
    private final String title;
    @NotNull
    private final AppContext app;
    /**
     * These four stay null until create runs, so methods that may run before show check them.
     */
    private Shell shell;
    private ErrorReporter reporter;
    private Pane pane;
    private Column column;

    BlameWindow(@NotNull TreeKey key, @Nullable CommitId commit, @NotNull List<AnnotatedLine> rows, @NotNull String text, @NotNull AppContext app) {
        this.key = key;
        this.rows = rows;
        this.text = text;
        // For path a/B.java the title is "a/B.java at <commit label> - Blame" with a commit and
        // "a/B.java - Blame" without one.
        this.title = key.getPath().getPath() + (commit != null ? " at " + CommitLabels.format(commit) : "") + " - Blame";
        this.app = app;
    }

    @Override
    public void show() {
        if (shell == null) {
            create();
        }
        shell.open();
    }

    private void create() {
        shell = new Shell(Display.getDefault(), SWT.SHELL_TRIM);
        shell.setText(title);
        // The reporter is tied to this shell; getErrorReporter falls back to the global one until
        // it exists.
        reporter = Cleanup.getShellTrackers().create(shell);
        final GridLayout layout = new GridLayout(2, false);
        // Zero margins and spacing put the column flush against the text.
        layout.marginWidth = layout.marginHeight = layout.horizontalSpacing = 0;
        shell.setLayout(layout);
        // The pane must exist first because the column is built over it and reads its line
        // positions.
        pane = new Pane(shell, rows);
        pane.text.setText(text);
        column = new Column(shell, pane);
        // Moving the column above the text in the child order places it in the grid's left cell.
        column.moveAbove(pane.text);
        // The width is measured only after the labels are set, and the grid data then fixes the
        // column at that width.
        column.setData(rows, LineLabels.of(rows, DATE::format, true, true));
        column.updateWidth();
        column.setLayoutData(new GridData(column.getWidth(), SWT.DEFAULT));
        ((GridData) column.getLayoutData()).verticalAlignment = SWT.FILL;
        ((GridData) column.getLayoutData()).grabExcessVerticalSpace = true;
        pane.text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // the column follows the text's scrolling; a click on a row marks the lines of its commit
        pane.text.getVerticalBar().addListener(SWT.Selection, e -> column.redraw());
        pane.text.addListener(SWT.Resize, e -> column.redraw());
        // Any change of the marked rows recomputes the highlighted rows.
        column.addChangeListener(list -> highlight());
        // a line's commit opens in the repository's history: a double click on its row, or a link of the column
        column.addListener(SWT.MouseDoubleClick, e -> {
            // Maps the click's y to a row index; null when no row is there, and rows without a
            // revision are ignored.
            final Integer row = pane.getRowAt(e.y);
            if (row != null && rows.get(row).getRevision() != null) {
                reveal(rows.get(row).getRevision().getCommitId());
            }
        });
        column.addHyperlinkListener(link -> reveal(((HyperlinkArea) link).commit.getCommitId()));
        shell.setSize(900, 600);
        // the window is one of the application's open windows (MainFrameController.activateRepoTab finds it there)
        app.getTabBar().add(this);
        // Removing the window on dispose keeps the tab bar from listing a closed window.
        shell.addListener(SWT.Dispose, e -> app.getTabBar().remove(this));
    }

    // shows the repository in its main window (opening it there if needed) with the commit selected in the history
    private void reveal(@NotNull CommitId commit) {
        // Nothing happens when the repository can't be loaded from the reader's path or no main
        // frame listener is current.
        final Repository5 repository = RepositoryLoader.load(key.getReader().getPath(), app.getState().getRepoMap());
        final MainFrameListener frames = MainFrameListener.CURRENT.get();
        if (repository == null || frames == null) {
            return;
        }
        final Tab tab = frames.showRepo(repository, null, false, true);
        // Only a StandardView tab can select the commit; any other tab is still brought to the
        // front.
        if (tab instanceof StandardView view) {
            view.revealCommit(repository, commit);
        }
        tab.getShell().forceActive();
    }

    // the rows of the commits of the marked rows get the highlight background
    private void highlight() {
        // Gathers the commit ids of the marked rows and then flags every row on membership, so
        // marking one line highlights all lines of its commit.
        final java.util.Set<CommitId> commits = new java.util.HashSet<>();
        for (Object marked : column.getMarked()) {
            final RevisionInfo revision = ((AnnotatedLine) marked).getRevision();
            if (revision != null) {
                commits.add(revision.getCommitId());
            }
        }
        rows.forEach(row -> row.setHighlighted(row.getRevision() != null && commits.contains(row.getRevision().getCommitId())));
        column.redraw();
    }

    @NotNull
    @Override
    public ErrorReporter getErrorReporter() {
        // Before show has created the shell the reporter is null.
        return reporter != null ? reporter : Cleanup.getErrorReporter();
    }

    @NotNull
    @Override
    public TreeKey getKey() {
        return key;
    }

    @Override
    public void setSelected(boolean selected) {
        // The argument is not read: this only restores a minimized, still-living shell.
        if (shell != null && !shell.isDisposed()) {
            shell.setMinimized(false);
        }
    }

    @Override
    public void focus() {
        if (shell != null && !shell.isDisposed()) {
            shell.forceActive();
            pane.text.setFocus();
        }
    }

    @Override
    public void setLine(int line) {
        // Before show the pane is null and this does nothing; lines outside the text are ignored
        // too.
        if (pane != null && line >= 0 && line < pane.text.getLineCount()) {
            pane.text.setTopIndex(Math.max(0, line - 3));
            pane.text.setSelection(pane.text.getOffsetAtLine(line));
            // Selecting the row keeps the column's marks in step with the text's selection.
            column.select(List.of(rows.get(line)));
        }
    }

    /** The rows the column shows (the file's lines with their commits). */
    @NotNull
    List<AnnotatedLine> getRows() {
        return rows;
    }

    // the file's text, read-only; its lines are the column's rows
    private static final class Pane implements HighlightBinder {
        @NotNull
        final SpacedStyledText text;
        @NotNull
        private final List<AnnotatedLine> rows;

        Pane(@NotNull Composite parent, @NotNull List<AnnotatedLine> rows) {
            // The text is read-only and scrolls both ways; the column draws its rows beside it
            // from this pane's line metrics.
            this.text = new SpacedStyledText(parent, SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
            this.rows = rows;
            text.setFont(parent.getDisplay().getSystemFont());
        }

        @NotNull
        @Override
        public SpacedStyledText getStyledText() {
            return text;
        }

        @NotNull
        @Override
        public Drawable getCanvas() {
            return text;
        }

        @Override
        public Font getFont() {
            return text.getFont();
        }

        @Override
        public boolean isReady() {
            return !text.isDisposed();
        }

        @Override
        public int getLineCount() {
            // Counts rows, not the widget's lines, so the column never asks for a row that has no
            // AnnotatedLine.
            return rows.size();
        }

        @Override
        public int getFirstVisibleLine() {
            return text.getTopIndex();
        }

        @Override
        public int getLastVisibleLine() {
            // Takes the line at the last pixel row, clamped between the top line and the last row;
            // an area of height 0 gives bottom -1, so pixel 0 is used.
            final int bottom = text.getClientArea().height - 1;
            return Math.min(rows.size() - 1, Math.max(text.getTopIndex(), text.getLineIndex(Math.max(0, bottom))));
        }

        @Override
        public int getCaretLine() {
            return text.getLineAtOffset(text.getCaretOffset());
        }

        @Override
        public void addCaretListener(@NotNull CaretListener listener) {
            text.addCaretListener(e -> {
                final int line = text.getLineAtOffset(e.caretOffset);
                // Passes the line, the column within it and the absolute offset: offset 25 on a
                // line starting at 20 gives column 5.
                listener.caretMoved(line, e.caretOffset - text.getOffsetAtLine(line), e.caretOffset);
            });
        }

        @Override
        public int getLineY(int line) {
            return text.getLinePixel(line);
        }

        @Override
        public int getLineHeightAt(int line, boolean includeSpacing) {
            // Adds the widget's line spacing only when asked, so callers choose whether the gap
            // between lines counts.
            return text.getLineHeight(text.getOffsetAtLine(line)) + (includeSpacing ? text.getLineSpacing() : 0);
        }

        @Override
        public int getLineOffset(int line) {
            return text.getOffsetAtLine(line);
        }

        @Nullable
        @Override
        public LineStyler getStyler() {
            // No styler, colour provider or highlight mode: the text is shown plain.
            return null;
        }

        @Override
        public boolean isPaintSuppressed() {
            return false;
        }

        @Override
        public int getHighlightMode() {
            return 0;
        }

        @Nullable
        @Override
        public ColorArrayProvider getColorProvider() {
            return null;
        }

        @Nullable
        @Override
        public Object getRowData(int line) {
            // Out-of-range lines give null rather than an exception.
            return line >= 0 && line < rows.size() ? rows.get(line) : null;
        }
    }

    // the annotation column: list background, the highlighted commit's rows in the list's selection colour, lighter
    private static final class Column extends SelectableRowList {
        Column(@NotNull Composite parent, @NotNull Pane pane) {
            super(parent, pane);
        }

        /**
         * A new palette on each call, built from the display's system colours.
         */
        @Override
        protected DiffPalette getColors() {
            final Display display = getDisplay();
            return new DiffPalette() {
                @NotNull
                @Override
                public Color getBackground() {
                    return display.getSystemColor(SWT.COLOR_LIST_BACKGROUND);
                }

                @NotNull
                @Override
                public Color getHighlightBackground() {
                    return display.getSystemColor(SWT.COLOR_LIST_SELECTION);
                }
            };
        }

        @Override
        protected AnnotatedLine getRow(Object item) {
            // The column's items are the AnnotatedLine rows given to setData, so the cast holds.
            return (AnnotatedLine) item;
        }
    }
}
