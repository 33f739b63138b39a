package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A hint that explains a field, shown as the tool tip of the field's controls. */
final class HintText {
    private final boolean appendToToolTip;
    private final List<Control> controls = new ArrayList<>();
    @Nullable
    private String text;

    /** @param appendToToolTip whether the hint goes after a tool tip the control has, rather than replacing it */
    HintText(boolean appendToToolTip) {
        this.appendToToolTip = appendToToolTip;
    }

    /** Shows the hint on the control. */
    void attach(@NotNull Control control) {
        controls.add(control);
        update(control);
    }

    void setText(@Nullable String text) {
        controls.forEach(this::remove);
        this.text = text;
        controls.forEach(this::update);
    }

    private void update(@NotNull Control control) {
        if (text == null || control.isDisposed()) {
            return;
        }
        String tip = control.getToolTipText();
        control.setToolTipText(appendToToolTip && tip != null && !tip.isEmpty() && !tip.endsWith(text) ? tip + "\n" + text : text);
    }

    private void remove(@NotNull Control control) {
        if (!appendToToolTip || text == null || control.isDisposed()) {
            return;
        }
        String tip = control.getToolTipText();
        if (tip == null || !tip.endsWith(text)) {
            return;
        }
        String rest = tip.substring(0, tip.length() - text.length());
        if (!rest.isEmpty() && !rest.endsWith("\n")) {
            return;
        }
        if (rest.endsWith("\n")) {
            rest = rest.substring(0, rest.length() - 1);
        }
        control.setToolTipText(rest.isEmpty() ? null : rest);
    }
}
