package norterex;

import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** Names a control for screen readers where no label next to it says what it is. */
public final class AccessibilityNames {
    private AccessibilityNames() {
    }

    public static void setName(@NotNull String name, @NotNull Control control) {
        control.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(AccessibleEvent e) {
                e.result = name;
            }
        });
    }
}
