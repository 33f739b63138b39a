/*
 * Asks which changed files to save. Subclasses register sections with addSection before the
 * content is created, and createContent turns each section into a check box row. The Save action
 * is enabled only while at least one section is selected; this is rechecked when the shell is
 * configured and after every editor change notification. Choosing Save runs the subclass's onSave
 * through SaveAction.
 */
package norterex;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * Base class for a dialog that asks which file changes to save. Shows one section per file and
 * enables the "Save" button only when at least one section is selected.
 */
public abstract class SaveChangesDialog extends Dialog implements EditorChangeListener {

    private final boolean showDiscard;
    /**
     * Holds SaveSection instances in registration order, which is also the order of the check box
     * rows.
     */
    private final List sections = new LinkedList<>();
    private final Action2 saveAction;

    protected abstract void onSave();

    protected SaveChangesDialog(
        @NotNull String descSingular,
        boolean showDiscard,
        @NotNull ErrorReporter err
    ) {
        super(2144, descSingular, "Save file changes",
            "Decide which file content to save.", CompareIcons.getSaveIcon().getImage(), err);
        this.showDiscard = showDiscard;
        setWindowTitle("Save Changes");
        saveAction = new SaveAction(this, "Save", 2);
    }

    /* --- EditorChangeListener --- */

    /**
     * Updates the enabled state of the save action when an editor changes.
     */
    @Override
    public final void editorChanged(@NotNull EditorChange changeInfo) {
        updateSaveEnabled();
    }

    /* --- Dialog --- */

    @Override
    @NotNull
    protected final Control createContent(@NotNull Composite parent) {

        Composite content = WidgetSetup.createComposite(parent);
        GridBuilder grid = GridBuilder.create(content);

        grid.addFillColumn();

        // Fill and gap rows alternate, and the counter skips the gap before the first section, so
        // three sections give fill, gap, fill, gap, fill.
        int i = 0;
        for(Object o : sections) {
            SaveSection section = (SaveSection)o;
            CheckBoxField checkBox = section.createControl(this, content);
            checkBox.setButtonGroup(buttonGroup);
            if(i++ > 0) grid.addGapRow();
            grid.add(checkBox, 0, grid.addFillRow());
        }
        return content;
    }

    @Override
    protected void configureShell(@NotNull Shell newShell) {
        super.configureShell(newShell);
        // Runs after the base configuration, so the Save action starts in the right enabled state
        // before any editor change arrives.
        updateSaveEnabled();
    }

    @Override
    protected final void addButtons(@NotNull ButtonBar bar) {
        Button saveButton = bar.addButton(saveAction, ButtonRole.AFFIRMATION);
        // Discard exists only when the constructor asked for it. Only then are Save and Discard
        // added to the button group that the section check boxes also use.
        Button discardButton = !showDiscard ? null : bar.addButton(
            new DialogAction(this, "Discard Changes", 2),
            ButtonRole.AFFIRMATION_DANGEROUS
        );
        bar.addButton(new DialogAction(this, DisplayHelper.getCancelText(), -1), ButtonRole.CANCEL);
        if(discardButton != null) {
            buttonGroup.add(saveButton);
            buttonGroup.add(discardButton);
        }
        setDefaultButton(saveButton);
    }

    /* --- protected --- */

    protected final SaveSection addSection(String description, boolean checked, boolean enableEditor, String typeInfo) {
        SaveSection section = new SaveSection(description, checked, enableEditor, typeInfo);
        sections.add(section);
        return section;
    }

    /* --- private --- */

    private void updateSaveEnabled() {
        // Stops at the first selected section; with no sections at all, Save stays disabled.
        boolean selected = false;
        for(Object o : sections) {
            if(((SaveSection)o).isSelected()) {
                selected = true;
                break;
            }
        }
        saveAction.setEnabled(selected);
    }

    private static String describeChange(String
        description,
        String typeInfo
    ) {
        StringBuilder sb = new StringBuilder();
        sb.append(description).append(" file");
        if(!Strings.isBlank(typeInfo)) sb.append(" (").append(typeInfo).append(")");
        return sb.toString();
    }

}
