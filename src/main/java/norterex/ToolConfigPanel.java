/*
 * Builds the preferences page that edits the list of external tools and writes the edited list
 * back to ToolConfig. createControl must run first: it creates the table and the three text fields
 * that applySettings and apply use. Each table row carries its Tool as data and its check box as
 * the on/off state; Add and Remove only change the rows, and config.updateTools is called only
 * when apply collects the remaining rows, in table order, with each Tool's enabled flag taken from
 * its check box.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;

/**
 * The "Tools" page: the external tools the context menus offer (tools.yml), each on or off; tools are added from a
 * label, a program and its arguments (which may use the variables shown), and removed.
 */
final class ToolConfigPanel implements Named {
    @NotNull
    private final ToolConfig config;
    /**
     * The width hint for the table and the wrapped variables text, so neither grows wider than
     * this.
     */
    private final int maxWidth;
    private Table table;
    private TextField labelField;
    private TextField programField;
    private TextField argumentsField;

    ToolConfigPanel(@NotNull ToolConfig config, @NotNull HostEnvironment host, int maxWidth, @NotNull ErrorReporter owner) {
        this.config = config;
        this.maxWidth = maxWidth;
    }

    @Override
    public String getTitle() {
        return "Tools";
    }

    @Override
    @NotNull
    public Control createControl(@NotNull Composite parent) {
        final Composite composite = WidgetSetup.createComposite(parent);
        composite.setLayout(new GridLayout(2, false));
        table = new Table(composite, SWT.BORDER | SWT.CHECK | SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL);
        table.setHeaderVisible(true);
        // The table spans two rows of the left column, so the Remove button and an empty filler
        // sit beside it in the right column.
        final GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
        tableData.heightHint = 200;
        tableData.widthHint = maxWidth;
        table.setLayoutData(tableData);
        new TableColumn(table, SWT.LEFT).setText("Tool");
        new TableColumn(table, SWT.LEFT).setText("Command");
        // Rows start checked according to each configured tool's isActive.
        for (Object tool : config.getTools()) {
            addItem((Tool) tool, ((Tool) tool).isActive());
        }
        final Button removeButton = new Button(composite, SWT.PUSH);
        removeButton.setText("Remove");
        removeButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
        removeButton.addListener(SWT.Selection, e -> {
            // Removing only disposes the rows; the configuration changes when apply runs.
            for (TableItem item : table.getSelection()) {
                item.dispose();
            }
        });
        // An empty filler for the right column of the table's second row, so the add area starts
        // on the next grid row.
        new Composite(composite, SWT.NONE).setLayoutData(new GridData(1, 1));

        final Composite addArea = WidgetSetup.createComposite(composite);
        addArea.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        final SectionBuilder builder = SectionBuilder.create(addArea);
        labelField = TextField.create("Label:", addArea);
        builder.add(labelField);
        programField = TextField.create("Program:", addArea);
        builder.add(programField);
        argumentsField = TextField.create("Arguments:", addArea);
        builder.add(argumentsField);
        // Lists every setting key's value after "Variables:", separated by single spaces, as the
        // names an arguments line may use.
        final StringBuilder variables = new StringBuilder("Variables:");
        for (SettingKey key : Tool.allSettings()) {
            variables.append(' ').append(key.getValue());
        }
        WrappedLabel.add(variables.toString(), maxWidth, builder, addArea);
        final Button addButton = new Button(composite, SWT.PUSH);
        addButton.setText("Add");
        // SWT.END puts the Add button at the bottom of its cell, next to the last field of the add
        // area.
        addButton.setLayoutData(new GridData(SWT.FILL, SWT.END, false, false));
        addButton.addListener(SWT.Selection, e -> {
            // A blank label or program makes the click do nothing; arguments may be empty.
            if (labelField.getText().isBlank() || programField.getText().isBlank()) {
                return;
            }
            final Tool tool = Tool.create("", labelField.getText().trim(), programField.getText().trim(), argumentsField.getText().trim());
            tool.setId(null);
            // A new tool is added checked, as the last row; the fields are cleared so the next
            // tool starts empty.
            addItem(tool, true);
            labelField.setText("");
            programField.setText("");
            argumentsField.setText("");
        });
        // Columns are sized once, to the rows present when the page is built; rows added later do
        // not resize them.
        for (TableColumn column : table.getColumns()) {
            column.pack();
        }
        return composite;
    }

    @Override
    public void applySettings(@NotNull Mnemonics settings) {
        // Relies on createControl having created the fields.
        labelField.bindTo(settings);
        programField.bindTo(settings);
        argumentsField.bindTo(settings);
    }

    void apply() {
        final List<Tool> tools = new ArrayList<>();
        for (TableItem item : table.getItems()) {
            final Tool tool = (Tool) item.getData();
            // Writes the check state into the Tool object held by the row, so the list passed on
            // carries each tool's on/off state.
            tool.setEnabled(item.getChecked());
            tools.add(tool);
        }
        config.updateTools(tools);
    }

    private void addItem(@NotNull Tool tool, boolean enabled) {
        final TableItem item = new TableItem(table, SWT.NONE);
        item.setData(tool);
        // The second column shows the command's toString form.
        item.setText(new String[] {tool.getLabel(), tool.getCommand().toString()});
        item.setChecked(enabled);
    }
}
