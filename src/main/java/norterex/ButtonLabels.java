package norterex;

import org.jetbrains.annotations.NotNull;

/** The labels of the standard dialog buttons. */
public final class ButtonLabels {
    private ButtonLabels() {
    }

    @NotNull
    public static String getCancel() {
        return DisplayHelper.getCancelText();
    }
}
