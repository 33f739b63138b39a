package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;

/**
 * Type-ahead search in a control: the letters typed in quick succession are searched from the selected row on; while a
 * search is going on, Up and Down go to the previous and next match, Home and End to the first and last one.
 */
abstract class AbstractSearch {
    // typing after this pause starts a new search
    private static final int PAUSE_MILLIS = 1500;

    private final StringBuilder typed = new StringBuilder();
    private int lastKeyTime;

    protected AbstractSearch(@NotNull Control control) {
        control.addListener(SWT.KeyDown, this::keyDown);
    }

    /**
     * Selects the matching row: {@code dir} 0 from the selected row on, 1 after it, -1 before it, -2 the first match from the
     * top, 2 the last one from the bottom. Returns whether a row matched.
     */
    protected abstract boolean selectMatch(@NotNull String text, int dir);

    protected static int wrapIndex(int index, int count) {
        return (index % count + count) % count;
    }

    private void keyDown(@NotNull Event e) {
        boolean searching = typed.length() > 0 && (e.time - lastKeyTime) <= PAUSE_MILLIS;
        if (searching && (e.stateMask & SWT.MODIFIER_MASK) == 0) {
            int dir = switch (e.keyCode) {
                case SWT.ARROW_UP -> -1;
                case SWT.ARROW_DOWN -> 1;
                case SWT.HOME -> -2;
                case SWT.END -> 2;
                default -> 0;
            };
            if (dir != 0) {
                lastKeyTime = e.time;
                selectMatch(typed.toString(), dir);
                e.doit = false;
                return;
            }
            if (e.keyCode == SWT.ESC) {
                typed.setLength(0);
                e.doit = false;
                return;
            }
        }
        if (e.character < ' ' || e.character == SWT.DEL || (e.stateMask & (SWT.MOD1 | SWT.MOD3)) != 0) {
            return;
        }
        if (!searching) {
            typed.setLength(0);
        }
        lastKeyTime = e.time;
        typed.append(e.character);
        selectMatch(typed.toString(), 0);
        e.doit = false;
    }
}
