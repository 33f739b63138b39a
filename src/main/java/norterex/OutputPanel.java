/*
 * Provides the window that shows the output of the latest command, with a header, an info label, a
 * styled text view and a button bar. The text is filled by the host, both through the view's own
 * callback and through OutputRefresher, which reads the view's field. A checkbox edits the
 * preference that shouldShowOnFailure reads, so the two share the same key and default.
 */
package norterex;

import com.miratra.norterex.AppContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * Panel shown for the current command output.
 */
final class OutputPanel extends WindowHandle {
    public static boolean shouldShowOnFailure(@NotNull Preferences prefs) {
        // Defaults to true when the preference has never been set.
        return prefs.getBoolean("std.output.showForFailedCommand", true);
    }

    private final OutputHost host;
    private final ConfigStore store;
    private final Preferences settings;
    private final RefreshTask refresher;
    /**
     * Package-visible so OutputRefresher can read it; null until createContents has run.
     */
    StyledText textView;

    public OutputPanel(@NotNull OutputHost host, @NotNull AppContext context,
        @NotNull ErrorReporter errorHandler) {
        super(268437616, "sgOutput", errorHandler);

        this.host = host;
        store = context.getConfigStore();
        settings = context.getPreferences();
        refresher = new OutputRefresher(this, 300, false, false, host);

        setTitle("Output");
        setStorageKey("std.output", TabMode.standard.name());
    }

    @Override
    protected void createContents(@NotNull Shell shell) {
        var content = WidgetSetup.createComposite(shell);

        Control main = createOutputArea(content);
        Control buttons = createButtons(content);

        Layouts.layoutContentAndButtons(main, buttons, content);
    }

    public Runnable getRefreshTask() {
        // Each call of the returned task triggers the refresher through Cleanup.asyncExec instead
        // of calling it directly.
        return () -> Cleanup.asyncExec(refresher::trigger, this);
    }

    @NotNull
    private Control createOutputArea(@NotNull Composite parent) {
        int editorFlags = ColorKeys.getEditorStyle(parent);

        Composite content = WidgetSetup.createComposite(parent);

        Control diffHeader = host.getHeader().createControl(content);
        Control fileDescription = InfoLabel.create("Review the output of the latest command.", Icons.getInfoImage(), content);
        textView = TextViews.createStyledText(editorFlags, store, content, editor -> host.updateText(editor));

        // The header sits in the left column and the info label in the fill column; after a gap
        // row, the text view spans both columns and takes the remaining height.
        GridBuilder b = GridBuilder.create(content);
        b.noMargins();
        b.noSpacing();
        int left = b.addColumn();
        int fill = b.addFillColumn();
        b.add(diffHeader, left, 0);
        b.add(fileDescription, fill, 0, Alignment.FILL, Alignment.BEGIN);
        b.addGapRow();
        b.add(textView, left, b.addFillRow(), 2, 1);
        return content;
    }

    private Control createButtons(Composite parent) {
        ButtonBar bar = new ButtonBar(parent);

        Button showOnFailure = bar.addCheckbox("Show automatically for failed command");
        // Starts from the current preference and writes it back on every toggle, using the key
        // that shouldShowOnFailure reads.
        showOnFailure.setSelection(shouldShowOnFailure(settings));
        showOnFailure.addListener(SWT.Selection, e ->
            settings.putBoolean("std.output.showForFailedCommand", showOnFailure.getSelection()));

        DialogAction closeAction = new DialogAction(this, DisplayHelper.getCloseText(), -1);
        // The close action is registered as the window's cancel button.
        setCancelButton(bar.addButton(closeAction, ButtonRole.CANCEL));

        return bar.getControl();
    }
}
