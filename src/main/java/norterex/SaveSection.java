package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One changed file of a save dialog: its check box row ("description file (type)"), checked at first as given; the dialog
 * is told of each toggle. enableEditor: whether the file's editor stays editable while the dialog asks.
 */
final class SaveSection {
    @NotNull
    private final String description;
    private final boolean checked;
    final boolean enableEditor;
    @Nullable
    private final String typeInfo;
    @Nullable
    private CheckBoxField checkBox;

    SaveSection(@NotNull String description, boolean checked, boolean enableEditor, @Nullable String typeInfo) {
        this.description = description;
        this.checked = checked;
        this.enableEditor = enableEditor;
        this.typeInfo = typeInfo;
    }

    @NotNull
    CheckBoxField createControl(@NotNull EditorChangeListener dialog, @NotNull Composite parent) {
        checkBox = new CheckBoxField(description + " file" + (typeInfo != null && !typeInfo.isBlank() ? " (" + typeInfo + ")" : ""), parent);
        checkBox.setSelected(checked);
        checkBox.getControl().addListener(SWT.Selection, event -> dialog.editorChanged(new EditorChange(this)));
        return checkBox;
    }

    boolean isSelected() {
        return checkBox != null ? checkBox.isSelected() : checked;
    }
}
