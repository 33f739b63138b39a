/*
 * Holds a modifier mask and a key code. getAccelerator joins them into one SWT accelerator value
 * with a bitwise OR, and matches tests a key event against the pair.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;

/** A key with its modifier keys, as SWT accelerators spell them. */
public final class KeyStroke {
    private final int modifiers;
    private final int key;

    private KeyStroke(int modifiers, int key) {
        this.modifiers = modifiers;
        this.key = key;
    }

    @NotNull
    public static KeyStroke of(int modifiers, int key) {
        return new KeyStroke(modifiers, key);
    }

    public int getAccelerator() {
        return modifiers | key;
    }

    /**
     * Only the modifier bits of the event's state are compared, so other state bits don't stop a
     * match. Both key codes are lowercased, so 'S' and 's' match alike.
     */
    public boolean matches(@NotNull Event event) {
        return (event.stateMask & SWT.MODIFIER_MASK) == modifiers
               && Character.toLowerCase(event.keyCode) == Character.toLowerCase(key);
    }
}
