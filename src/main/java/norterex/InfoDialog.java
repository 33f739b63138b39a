/*
 * Builds an About dialog: the application name in the title font, a three-column table with the
 * version and build date, then the subclass's licence lines, its own content and its credits, in
 * that order. Subclasses supply the texts, column widths and product, and may set an image
 * registry for the dialog image. The date format given to the constructor formats the build date
 * and is passed to the licence and content hooks. The only button closes the dialog.
 */
package norterex;

import java.text.DateFormat;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog about the program: its image, name and version, build date, licence, content of the
 * subclass and credits. The version is a link when there is something to run on a click.
 */
public abstract class InfoDialog extends BaseDialog {
    public static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.MEDIUM);

    /**
     * When set, the version value becomes a link that runs this on selection; the build date is
     * never a link.
     */
    @Nullable
    private final Runnable onClick;
    private final DialogParent parent;
    private final DateFormat format;
    private ImageRegistry imageRegistry;

    protected InfoDialog(@NotNull String key, @Nullable Runnable onClick, @NotNull DialogParent parent,
                         @NotNull DateFormat format, @NotNull ErrorReporter errorReporter) {
        super(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL, key, "About " + ProductInfo.getAppName(), errorReporter);
        this.onClick = onClick;
        this.parent = parent;
        this.format = format;
    }

    /** The registry the dialog's image comes from when the subclass has none. */
    protected final void setImageRegistry(@NotNull ImageRegistry imageRegistry) {
        this.imageRegistry = imageRegistry;
    }

    @NotNull
    protected abstract List getLicenseLines(@NotNull DateFormat format);

    @NotNull
    protected abstract List getCredits();

    /** The widths, in characters, of the name column, the gap and the value column. */
    @NotNull
    protected abstract int[] getColumnWidths();

    @NotNull
    protected abstract Product getProduct();

    protected abstract void fillContent(@NotNull DateFormat format, @NotNull Composite parent);

    @Nullable
    @Override
    protected Image getImage() {
        // Without a registry the dialog has no image; with one it uses the registry's 64 by 64
        // image.
        return imageRegistry != null ? imageRegistry.get(64, 64) : null;
    }

    @Nullable
    @Override
    protected Shell getParentShell() {
        final Shell shell = parent.getParentShell();
        // Falls back to the base dialog's parent shell when the given parent supplies none.
        return shell != null ? shell : super.getParentShell();
    }

    @NotNull
    @Override
    protected Control createContent(@NotNull Composite parent) {
        final Composite content = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = layout.marginHeight = 0;
        content.setLayout(layout);

        final Product product = getProduct();
        final Label name = new Label(content, SWT.NONE);
        name.setText(ProductInfo.getAppName());
        name.setFont(Cleanup.getTheme().getTitleFont());

        final Composite table = new Composite(content, SWT.NONE);
        final int[] widths = getColumnWidths();
        final GridLayout tableLayout = new GridLayout(3, false);
        tableLayout.marginWidth = tableLayout.marginHeight = 0;
        table.setLayout(tableLayout);
        // Column widths are counted in average characters, so they follow the table's font: widths
        // {10, 2, 30} at 7 pixels a character give 70, 14 and at least 210 pixels.
        final int charWidth = ColorKeys.getAverageCharWidth(table);
        addRow(table, "Version", product.getFullVersionName(), onClick, widths, charWidth);
        addRow(table, "Build date", format.format(product.getBuildDate()), null, widths, charWidth);

        // The licence and credit lists are raw, so each element is shown through String.valueOf,
        // and a null element appears as the text null.
        for (Object line : getLicenseLines(format)) {
            new Label(content, SWT.NONE).setText(String.valueOf(line));
        }
        fillContent(format, content);
        for (Object line : getCredits()) {
            new Label(content, SWT.NONE).setText(String.valueOf(line));
        }
        return content;
    }

    @Override
    protected void createButtons(@NotNull ButtonBar bar) {
        // The close button is registered as the dialog's cancel button and runs Task.CANCEL.
        setCancelButton(bar.addButton(new DialogAction(this, DisplayHelper.getCloseText(), Task.CANCEL), ButtonRole.AFFIRMATION));
    }

    private static void addRow(@NotNull Composite table, @NotNull String name, @NotNull String value, @Nullable Runnable onClick,
                               @NotNull int[] widths, int charWidth) {
        final Label nameLabel = new Label(table, SWT.NONE);
        nameLabel.setText(name + ":");
        nameLabel.setLayoutData(widthData(widths[0] * charWidth));
        // An empty label fills the gap column, so each row's name, gap and value line up with the
        // other rows.
        new Label(table, SWT.NONE).setLayoutData(widthData(widths[1] * charWidth));
        final Control valueControl;
        if (onClick != null) {
            final Link link = new Link(table, SWT.NONE);
            link.setText("<a>" + value + "</a>");
            link.addListener(SWT.Selection, e -> onClick.run());
            valueControl = link;
        } else {
            final Label label = new Label(table, SWT.NONE);
            label.setText(value);
            valueControl = label;
        }
        // Only the value column grabs extra width; its character width is a minimum, not a fixed
        // size.
        final GridData valueData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        valueData.minimumWidth = widths[2] * charWidth;
        valueControl.setLayoutData(valueData);
    }

    @NotNull
    private static GridData widthData(int width) {
        // The name and gap columns are fixed: the width is both the hint and the minimum, and they
        // take no extra space.
        final GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
        data.minimumWidth = width;
        data.widthHint = width;
        return data;
    }
}
