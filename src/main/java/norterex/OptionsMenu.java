package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the history pane shows in place of its options toolbar while it is busy: an icon and the status text
 * ("Loading" when there is none).
 */
final class OptionsMenu {
    private static final String DEFAULT_TEXT = DisplayHelper.format("Loading");

    @NotNull private final Composite panel;
    @NotNull private final Label text;

    OptionsMenu(@NotNull Image icon, @NotNull Composite parent) {
        panel = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        panel.setLayout(layout);
        final Label image = new Label(panel, SWT.NONE);
        image.setImage(icon);
        text = new Label(panel, SWT.NONE);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        text.setText(DEFAULT_TEXT);
    }

    /** The pane whose state the panel tells; the panel takes its background. */
    void setPanel(@NotNull Control pane) {
        panel.setBackground(pane.getBackground());
    }

    @NotNull
    Control getPanel() {
        return panel;
    }

    void setStatusText(@Nullable String status) {
        final String shown = status != null && !status.isEmpty() ? status : DEFAULT_TEXT;
        if (!text.isDisposed() && !shown.equals(text.getText())) {
            text.setText(shown);
            text.setToolTipText(shown);
            panel.getParent().layout(true, true);
        }
    }
}
