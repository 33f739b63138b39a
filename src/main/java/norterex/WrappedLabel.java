package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;

/** A plain text of a Preferences page, wrapped at the page's width. */
final class WrappedLabel {
    /** The width a page's texts wrap at, unscaled. */
    static final int WIDTH = 500;

    private WrappedLabel() {
    }

    @NotNull
    static Label add(@NotNull String text, int width, @NotNull SectionBuilder builder, @NotNull Composite parent) {
        final Label label = new Label(parent, SWT.WRAP);
        label.setText(text);
        builder.add(label);
        ((GridData) label.getLayoutData()).widthHint = width;
        return label;
    }
}
