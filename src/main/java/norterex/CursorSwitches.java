package norterex;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** Makes the {@link CursorSwitch}es of controls. */
public final class CursorSwitches {
    private CursorSwitches() {
    }

    /** Switches the control to the system cursor of that id (an SWT.CURSOR_* value) while active. */
    @NotNull
    public static CursorSwitch create(int cursorId, @NotNull Control control) {
        return new CursorSwitch() {
            private boolean active;

            @Override
            public void setActive(boolean active) {
                if (active != this.active && !control.isDisposed()) {
                    this.active = active;
                    control.setCursor(active ? control.getDisplay().getSystemCursor(cursorId) : null);
                }
            }
        };
    }
}
