package norterex;

import org.eclipse.swt.SWT;

/** Where a control sits in its grid cell, along one axis. */
public enum Alignment {
    BEGIN(SWT.BEGINNING),
    CENTER(SWT.CENTER),
    END(SWT.END),
    FILL(SWT.FILL);

    final int swtValue;

    Alignment(int swtValue) {
        this.swtValue = swtValue;
    }
}
