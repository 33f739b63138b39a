package norterex;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

/** Where an information dialog opens: over this shell, else over its owner's. */
public interface DialogParent {
    @Nullable
    Shell getParentShell();
}
