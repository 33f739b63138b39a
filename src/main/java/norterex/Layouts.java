package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** Layouts of a window's top composite. */
final class Layouts {
    private Layouts() {
    }

    /** The content fills the composite, the buttons sit below it at the right; the composite fills its window. */
    static void layoutContentAndButtons(@NotNull Control content, @NotNull Control buttons, @NotNull Composite composite) {
        if (composite.getParent().getLayout() == null) {
            composite.getParent().setLayout(new FillLayout());
        }
        composite.setLayout(new GridLayout(1, false));
        content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
    }
}
