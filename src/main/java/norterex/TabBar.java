/*
 * Keeps the open pages in opening order; every access asserts it runs on the UI thread, so the
 * plain list needs no locking.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/** The application's open windows, in the order they opened. */
public final class TabBar {
    private final List<Page> items = new ArrayList<>();

    void add(@NotNull Page page) {
        Cleanup.assertEdt();
        items.add(page);
    }

    void remove(@NotNull Page page) {
        Cleanup.assertEdt();
        items.remove(page);
    }

    @NotNull
    public List<Page> getItems() {
        Cleanup.assertEdt();
        // Returns a read-only copy, so callers can iterate while pages open or close.
        return Collections.unmodifiableList(new ArrayList<>(items));
    }

    @NotNull
    public Display getDisplay() {
        return Cleanup.getDisplay();
    }
}
