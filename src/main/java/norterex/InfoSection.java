/*
 * Builds a composite of label pairs, one row per table entry with the name and a colon, then the
 * value. When a logo is given, a third column holds a single image cell beside the first row that
 * spans every row; with an empty table no label is made at all, since the logo is only added
 * inside the loop.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Shows a table of names and values, with a logo beside it. */
public final class InfoSection {
    private InfoSection() {
    }

    @NotNull
    public static Composite create(@NotNull InfoTable table, @Nullable Image logo, @NotNull Composite parent) {
        final Composite section = new Composite(parent, SWT.NONE);
        // The logo gets its own third grid column only when there is one; otherwise name and value
        // fill two columns.
        final GridLayout layout = new GridLayout(logo != null ? 3 : 2, false);
        layout.marginWidth = 0;
        section.setLayout(layout);
        boolean first = true;
        for (String[] row : table.getRows()) {
            new Label(section, SWT.NONE).setText(row[0] + ":");
            new Label(section, SWT.NONE).setText(row[1]);
            if (logo != null && first) {
                final Label logoLabel = new Label(section, SWT.NONE);
                logoLabel.setImage(logo);
                // Right-aligned and top-aligned, spanning all rows, so with 4 rows the image
                // occupies one cell 4 rows tall.
                logoLabel.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true, false, 1, Math.max(1, table.getRows().size())));
                first = false;
            }
        }
        return section;
    }
}
