package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Asks how far a reset of the current branch to a commit goes (ResetMode, Mixed at first); read the mode once it is closed with OK. */
public final class ResetDialog extends BaseDialog {
    @NotNull
    private ResetMode mode = ResetMode.MIXED;

    public ResetDialog(@NotNull String heading, @NotNull ErrorReporter errorReporter) {
        super(SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL, "stdReset", heading, null, errorReporter);
        setTitle("Reset");
        setOkButtonLabel("Reset");
    }

    @NotNull
    public ResetMode getMode() {
        return mode;
    }

    @Nullable
    @Override
    protected Image getImage() {
        return Display.getDefault().getSystemImage(SWT.ICON_QUESTION);
    }

    @Nullable
    @Override
    protected Control createContent(@NotNull Composite parent) {
        final Composite area = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = layout.marginHeight = 0;
        area.setLayout(layout);
        final ResetMode initial = mode;
        for (ResetMode each : ResetMode.values()) {
            final Button button = new Button(area, SWT.RADIO);
            button.setText(each.getLabel() + ": " + each.getDescription());
            button.addListener(SWT.Selection, e -> {
                if (button.getSelection()) {
                    mode = each;
                }
            });
        }
        // selected once the group is complete (GTK selects a group's first button when it is made)
        for (int i = 0; i < area.getChildren().length; i++) {
            ((Button) area.getChildren()[i]).setSelection(ResetMode.values()[i] == initial);
        }
        mode = initial;
        return area;
    }
}
