/*
 * Builds a markdown editing panel with a text editor, a static syntax cheat-sheet label and a
 * read-only preview that is re-rendered from the editor text after every change. buildPanel must
 * run before any other method, because it creates the editor and the preview; until then both
 * fields are null. The remaining methods only forward to that editor.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Markdown editor panel with live preview.
 */
public final class EditorPanel {

    /**
     * Read-only rich text target with no caret, fully overwritten with freshly rendered markdown
     * on each change.
     */
    private StyledText previewText;
    private MarkdownEditor editor;

    public Control buildPanel(@NotNull Composite parent, @NotNull String text) {
        Composite scroller = WidgetSetup.createComposite(parent);
        Composite panel = WidgetSetup.createComposite(scroller);
        editor = new MarkdownEditor(text, true, 200, 100, panel);

        Label label = new Label(panel, SWT.WRAP);
        StyledTextBuilder help = new StyledTextBuilder();
        help.append("*italic*, **bold**, ~~stroken~~, `code`");
        help.newLines(1);
        help.append("periods: ... or . . .");
        help.newLines(1);
        help.append("dashes: -- or ---");
        help.newLines(1);
        help.append("> quote (until empty line)");
        help.newLines(1);
        help.append("# title 1");
        help.newLines(1);
        help.append("## title 2");
        help.newLines(2);
        help.append("* item 1 (* + or -)");
        help.newLines(1);
        help.append("* item 2");
        help.newLines(2);
        help.append("1. ordered list item 1");
        help.newLines(1);
        help.append("2. ordered list item 2");
        help.newLines(2);
        help.append("@username to refer to a user");
        help.newLines(2);
        help.append("[linkname][1]");
        help.newLines(1);
        help.append("  [1]: http://linkURL");
        label.setText(help.getText());

        // Parented to the scroller rather than the panel, and not added to the grid below.
        previewText = new StyledText(scroller, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
        previewText.setCaret(null);
        WidgetUtil.setPreferredSize(previewText, new Point(200, 100));
        editor.setup();
        // Every edit re-renders the whole text. The vertical pixel offset is saved before the new
        // content is applied and restored afterwards, so the preview keeps its scroll position
        // while its text is replaced.
        editor.addChangeListener(change -> {
            StyledTextBuilder tt = new StyledTextBuilder();
            MarkdownRenderer.renderMarkdown(editor.getText(), tt, LinkCreator.IDENTITY);
            int top = previewText.getTopPixel();
            tt.applyTo(previewText);
            previewText.setTopPixel(top);
        });

        // Declares three columns (growing, gap, packed) and three rows (filling, gap, 50 high).
        // The add calls below place controls by these indices, so the label goes in column 0 of
        // the 50-high row.
        GridBuilder grid = GridBuilder.create(panel);
        grid.addGrowColumn();
        grid.addGapColumn();
        grid.addPackedColumn();
        grid.addFillRow();
        grid.addGapRow();
        grid.addRow(50);
        grid.add(editor.getEditorControl(), 0, 0);
        grid.add(label, 0, 2, Alignment.CENTER, Alignment.END);
        grid.add(editor.getSideControl(), 2, 0, 1, 3);
        return scroller;
    }

    public void setEditorSettings(Mnemonics settings) {
        editor.applySettings(settings);
    }

    public void registerEditor(EditorCheckRegistry checker, EditorChecker mode) {
        checker.registerCheckingEditor(editor, mode);
    }

    @Nullable
    public String getText() {
        return editor.getValue();
    }

    /**
     * A null text is still passed to the editor but skips the caret move. Otherwise the caret goes
     * after the last character, so "abc" puts it at offset 3.
     */
    public void setText(@Nullable String text) {
        editor.setValue(text);
        if(text != null) {
            Text wrapper = editor.getTextControl();
            wrapper.setSelection(wrapper.getText().length());
        }
    }

    public void focusEditor() {
        editor.setFocus();
    }

}
