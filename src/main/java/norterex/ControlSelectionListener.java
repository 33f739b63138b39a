package norterex;

import org.eclipse.swt.widgets.Control;

/** Told which control a layout host shows after it switched. */
@FunctionalInterface
interface ControlSelectionListener {
    void controlShown(Control control);
}
