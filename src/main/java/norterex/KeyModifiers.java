package norterex;

import org.eclipse.swt.SWT;

final class KeyModifiers {
    /** Ctrl, Command on macOS. */
    static final int PRIMARY = SWT.MOD1;

    private KeyModifiers() {
    }
}
