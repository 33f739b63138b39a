package norterex;

import org.jetbrains.annotations.NotNull;

/** Text put on SWT labels and buttons. */
final class UiText {
    private UiText() {
    }

    /** The text shown as it is: an '&' would otherwise mark a mnemonic. */
    @NotNull
    static String escape(@NotNull String text) {
        return text.replace("&", "&&");
    }
}
