package norterex;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

/** How the About dialog is launched: over the given shell, or over its owner's when none. */
public final class LaunchOptions implements DialogParent {
    @Nullable
    private final Shell parentShell;

    public LaunchOptions(@Nullable Shell parentShell) {
        this.parentShell = parentShell;
    }

    @Nullable
    @Override
    public Shell getParentShell() {
        return parentShell;
    }
}
