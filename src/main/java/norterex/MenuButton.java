/*
 * Makes a push button whose label ends in a small down-pointing triangle; each click passes the
 * current menu builder to ContextMenus.show along with the button's bottom-left corner in display
 * coordinates.
 */
package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/** A button that opens a drop-down menu, filled when it opens. */
final class MenuButton {
    @NotNull
    private final String text;
    /**
     * Starts as a builder that adds nothing, so a click before setMenuBuilder still passes a
     * builder.
     */
    @NotNull
    private Consumer<ActionSink> menuBuilder = sink -> {
    };

    MenuButton(@NotNull String text) {
        this.text = text;
    }

    void setMenuBuilder(@NotNull Consumer<ActionSink> menuBuilder) {
        this.menuBuilder = menuBuilder;
    }

    @NotNull
    Button createControl(@NotNull Composite parent) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text + " \u25BE");
        button.addListener(SWT.Selection, e -> {
            // Point (0, height) is the button's bottom-left corner, and toDisplay turns it into
            // screen coordinates.
            Point below = button.toDisplay(0, button.getSize().y);
            ContextMenus.show(menuBuilder, below.x, below.y, button);
        });
        return button;
    }
}
