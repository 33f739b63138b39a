package norterex;

import org.jetbrains.annotations.NotNull;

/** The Check Out item's toolbar label and tooltip. */
final class CheckoutTexts {
    private CheckoutTexts() {
    }

    @NotNull
    static String getLabel() {
        return "Check Out";
    }

    @NotNull
    static String getTooltip() {
        return "Check out a branch, tag or commit.";
    }
}
