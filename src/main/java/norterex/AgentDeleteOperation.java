/*
 * Confirmation dialog for deleting Agent sessions that can add a checkbox asking whether files are
 * removed too. The checkbox starts from defaultFilesEnabled and is stacked below the parent's
 * content. Its state is copied into a field when the dialog closes, and isFileRemovalEnabled reads
 * that field.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentDeleteOperation
  extends ConfirmDialog {
  private final boolean showCheckbox;
  private final String checkboxText;
  private boolean checkboxChecked;
  @Nullable
  private CheckBoxField checkbox;

  AgentDeleteOperation(
    final @NotNull ErrorReporter errorReporter,
    final int sessionCount,
    final boolean showCheckbox,
    final boolean defaultFilesEnabled
  ) {
    super(
      "sgAgentCliCleanupRemove",
      "Delete Agent Session",
      DeleteMessages.deleteQuestion(sessionCount),
      DeleteMessages.describeDeletionDetailed(
        sessionCount,
        showCheckbox,
        defaultFilesEnabled
      ),
      "Delete",
      true,
      errorReporter
    );

    // Seeded from the default so the answer is defined even if createContent never builds the
    // checkbox.
    checkboxChecked = defaultFilesEnabled;
    this.showCheckbox = showCheckbox;
    checkboxText = DeleteMessages.deleteNoteTitle(sessionCount);
  }

  @Override
  protected Control createContent(
    final Composite composite,
    final int gridSpan,
    final Mnemonics settings
  ) {
    // Without the checkbox the parent's content is used unchanged and the checkbox field stays
    // null.
    if (!showCheckbox)
      return super.createContent(composite, gridSpan, settings);

    // The parent content and the checkbox share a new composite: the content in row 0, the
    // checkbox in the next row, both spanning two columns and one row.
    final Composite content = WidgetSetup.createComposite(composite);
    final Control gui = super.createContent(content, gridSpan, settings);
    checkbox = new CheckBoxField(checkboxText, content);
    checkbox.bindTo(settings);
    checkbox.setSelected(checkboxChecked);
    final GridBuilder builder = GridBuilder.create(content);
    builder.noMargins();
    builder.noSpacing();
    builder.addColumn();
    builder.add(gui, 0, 0, 2, 1);
    builder.addRow();
    builder.add(checkbox.getControl(), 0, builder.lastRow(), 2, 1);
    return content;
  }

  @Override
  protected void onDialogClosed(final int closeAction) {
    // The selection is copied before the parent handling runs, so the answer stays available in
    // checkboxChecked after the dialog closes.
    if (checkbox != null)
      checkboxChecked = checkbox.isSelected();
    super.onDialogClosed(closeAction);
  }

  public boolean isFileRemovalEnabled() {
    // A hidden checkbox disables file removal regardless of defaultFilesEnabled.
    return showCheckbox && checkboxChecked;
  }
}
