/*
 * The "Shortcuts" preferences page shows a two-column table of commands and their accelerators.
 * Its rows start from the stored bindings or, failing those, from each command's current shortcut.
 * The user changes the selected row by pressing keys in the read-only field, or with Remove or
 * Default. Changes go only into the in-memory map keyed by action id, which createControl fills.
 * apply later writes that map to the settings group and to the commands.
 */
package norterex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

/**
 * The "Shortcuts" page: the commands with their shortcuts. A shortcut is set by pressing the keys in the entry below
 * the list; the user's shortcuts are kept by action id, those equal to the program's own are forgotten.
 */
final class AcceleratorsPanel implements Named {
    @NotNull
    private final List<ActionRegistry.Entry> commands;
    @NotNull
    private final SettingsGroup bindings;
    /**
     * Action id to the accelerator counted as the program's own; apply stores only values that
     * differ from it.
     */
    @NotNull
    private final Map<String, Integer> defaults;
    // The accelerator shown for each action id (0: none).
    private final Map<String, Integer> edited = new HashMap<>();
    /**
     * Both widgets are null until createControl runs, and the listeners and setSelected rely on
     * them.
     */
    private Table table;
    private Text keyField;

    AcceleratorsPanel(@NotNull List<ActionRegistry.Entry> commands, @NotNull SettingsGroup bindings, @NotNull Map<String, Integer> defaults,
                      @NotNull ErrorReporter owner) {
        this.commands = commands;
        this.bindings = bindings;
        this.defaults = defaults;
    }

    @Override
    public String getTitle() {
        return "Shortcuts";
    }

    @Override
    @NotNull
    public Control createControl(@NotNull Composite parent) {
        final Composite composite = WidgetSetup.createComposite(parent);
        // Four columns: the table spans all of them, and below it sit the label, key field, Remove
        // and Default.
        composite.setLayout(new GridLayout(4, false));
        table = new Table(composite, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL);
        table.setHeaderVisible(true);
        final GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1);
        tableData.heightHint = 300;
        table.setLayoutData(tableData);
        new TableColumn(table, SWT.LEFT).setText("Command");
        new TableColumn(table, SWT.LEFT).setText("Shortcut");
        for (ActionRegistry.Entry command : commands) {
            final String id = command.getId().getActionId();
            final KeyStroke shortcut = command.getShortcut();
            // A stored int for the id wins; otherwise the command's current shortcut, or 0. With
            // nothing stored and Ctrl+K registered, the row shows "Ctrl+K".
            edited.put(id, bindings.getInt(id, shortcut != null ? shortcut.getAccelerator() : 0));
            final TableItem item = new TableItem(table, SWT.NONE);
            // The row keeps its action id as data, which getSelectedId and setSelected read back.
            item.setData(id);
            item.setText(new String[] {command.getLabel(), format(edited.get(id))});
        }
        for (TableColumn column : table.getColumns()) {
            column.pack();
        }

        final Label label = new Label(composite, SWT.NONE);
        label.setText("Press the shortcut:");
        keyField = new Text(composite, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
        keyField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        keyField.addListener(SWT.KeyDown, e -> {
            // Every key is consumed. Modifier-only presses, presses without a key code, and Tab
            // then set nothing.
            e.doit = false;
            if ((e.keyCode & SWT.MODIFIER_MASK) != 0 || e.keyCode == 0 || e.keyCode == SWT.TAB) {
                return;
            }
            // Held modifier bits are OR'd with the upper-cased key, so Ctrl+Shift+k becomes
            // MOD1|MOD2|'K'.
            setSelected((e.stateMask & SWT.MODIFIER_MASK) | Character.toUpperCase(e.keyCode));
        });
        final Button removeButton = new Button(composite, SWT.PUSH);
        removeButton.setText("Remove");
        // 0 means no shortcut; apply clears the command's shortcut unless it already had none.
        removeButton.addListener(SWT.Selection, e -> setSelected(0));
        final Button defaultButton = new Button(composite, SWT.PUSH);
        defaultButton.setText("Default");
        defaultButton.addListener(SWT.Selection, e -> {
            final String id = getSelectedId();
            if (id != null) {
                // Restores the program's accelerator, or 0 when the id has none.
                setSelected(defaults.getOrDefault(id, 0));
            }
        });
        table.addListener(SWT.Selection, e -> {
            final String id = getSelectedId();
            // Shows the selected row's edited accelerator, or clears the field when nothing is
            // selected.
            keyField.setText(id != null ? format(edited.get(id)) : "");
        });
        return composite;
    }

    /** Stores the shortcuts and gives the actions them. */
    void apply() {
        for (ActionRegistry.Entry command : commands) {
            final String id = command.getId().getActionId();
            final int accelerator = edited.getOrDefault(id, 0);
            // A value equal to the default is removed from the settings rather than stored, so
            // only deviations are kept.
            if (accelerator == defaults.getOrDefault(id, 0)) {
                bindings.setString(id, null);
            }
            else {
                bindings.setInt(id, accelerator);
            }
            final KeyStroke current = command.getShortcut();
            if (accelerator == (current != null ? current.getAccelerator() : 0)) {
                // unchanged: an action's second shortcut stays
                continue;
            }
            if (accelerator != 0) {
                // Splits the accelerator back into its modifier bits and key bits.
                command.setShortcut(accelerator & SWT.MODIFIER_MASK, accelerator & SWT.KEY_MASK);
            }
            else {
                command.clearShortcut();
            }
        }
    }

    private String getSelectedId() {
        final TableItem[] selection = table.getSelection();
        // Null when no row is selected, which makes the Default button do nothing.
        return selection.length > 0 ? (String) selection[0].getData() : null;
    }

    private void setSelected(int accelerator) {
        final TableItem[] selection = table.getSelection();
        // With no row selected, a key press or Remove changes nothing.
        if (selection.length == 0) {
            return;
        }
        edited.put((String) selection[0].getData(), accelerator);
        selection[0].setText(1, format(accelerator));
        keyField.setText(format(accelerator));
    }

    /** "Ctrl+Shift+K" for an SWT accelerator; "" for none. */
    @NotNull
    static String format(int accelerator) {
        if (accelerator == 0) {
            return "";
        }
        final StringBuilder text = new StringBuilder();
        // Modifiers are written in a fixed order: Ctrl/Cmd, Alt/Option, Shift, then Win/Ctrl.
        // MOD1|MOD2|'K' gives "Ctrl+Shift+K", or "Cmd+Shift+K" on a Mac.
        if ((accelerator & SWT.MOD1) != 0) {
            text.append(Platform.isMac() ? "Cmd+" : "Ctrl+");
        }
        if ((accelerator & SWT.MOD3) != 0) {
            text.append(Platform.isMac() ? "Option+" : "Alt+");
        }
        if ((accelerator & SWT.MOD2) != 0) {
            text.append("Shift+");
        }
        if ((accelerator & SWT.MOD4) != 0) {
            text.append(Platform.isMac() ? "Ctrl+" : "Win+");
        }
        final int key = accelerator & SWT.KEY_MASK;
        // Function keys are numbered from F1 on: a key of SWT.F1 + 4 gives "F5".
        if (key >= SWT.F1 && key <= SWT.F20) {
            text.append('F').append(key - SWT.F1 + 1);
        }
        else {
            text.append(switch (key) {
                case SWT.ARROW_UP -> "Up";
                case SWT.ARROW_DOWN -> "Down";
                case SWT.ARROW_LEFT -> "Left";
                case SWT.ARROW_RIGHT -> "Right";
                case SWT.PAGE_UP -> "PageUp";
                case SWT.PAGE_DOWN -> "PageDown";
                case SWT.HOME -> "Home";
                case SWT.END -> "End";
                case SWT.INSERT -> "Insert";
                case SWT.DEL -> "Delete";
                case SWT.BS -> "Backspace";
                case SWT.CR -> "Enter";
                case SWT.ESC -> "Escape";
                case ' ' -> "Space";
                // Any other key is shown as its character in upper case.
                default -> String.valueOf(Character.toUpperCase((char) key));
            });
        }
        return text.toString();
    }
}
