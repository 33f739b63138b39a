package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Sets a new text on a button or label and keeps the mnemonic letter its old text had, where the new text has it. */
final class LabelBuilder {
    private @Nullable Character mnemonic;
    private @NotNull String text = "";

    /** Reads the mnemonic letter (the one after a single '&') of a label's text. */
    void parse(@NotNull String label) {
        mnemonic = null;
        for (int i = 0; i + 1 < label.length(); i++) {
            if (label.charAt(i) == '&') {
                if (label.charAt(i + 1) != '&') {
                    mnemonic = Character.toLowerCase(label.charAt(i + 1));
                    return;
                }
                i++;
            }
        }
    }

    void setText(@NotNull String text) {
        this.text = text;
    }

    /** The text, with the mnemonic marked before the first occurrence of its letter. */
    @NotNull
    String build() {
        if (mnemonic == null || text.indexOf('&') >= 0) {
            return text;
        }
        for (int i = 0; i < text.length(); i++) {
            if (Character.toLowerCase(text.charAt(i)) == mnemonic) {
                return text.substring(0, i) + '&' + text.substring(i);
            }
        }
        return text;
    }
}
