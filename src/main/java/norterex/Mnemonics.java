/*
 * Controls are collected with add, and apply then makes two passes over them. The first pass
 * reserves every letter that is already marked with '&'. The second pass gives each unmarked
 * Button or Label the first letter or digit that is still free, by putting '&' in front of it.
 * Letters are compared without regard to case.
 */
package norterex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the labelled controls of one dialog or page distinct mnemonic letters (Alt+letter): each
 * label gets the first letter that no earlier control uses; a label that carries a mnemonic keeps it.
 */
public final class Mnemonics {
    private final List<Control> controls = new ArrayList<>();

    @NotNull
    public static Mnemonics create() {
        return new Mnemonics();
    }

    public void add(@NotNull Control control) {
        controls.add(control);
    }

    public void apply() {
        final Set<Character> used = new HashSet<>();
        for (Control control : controls) {
            final String text = getText(control);
            // Only the first '&' counts, and an '&' at the very end of the text reserves nothing.
            final int marker = text != null ? text.indexOf('&') : -1;
            if (marker >= 0 && marker + 1 < text.length()) {
                used.add(Character.toLowerCase(text.charAt(marker + 1)));
            }
        }
        for (Control control : controls) {
            final String text = getText(control);
            if (text == null || text.indexOf('&') >= 0) {
                continue;
            }
            for (int i = 0; i < text.length(); i++) {
                final char c = text.charAt(i);
                // used.add both checks and claims the character. For example, with "Save" and then
                // "Size", "Save" becomes "&Save", and "Size" becomes "S&ize" because 's' is
                // already taken.
                if (Character.isLetterOrDigit(c) && used.add(Character.toLowerCase(c))) {
                    setText(control, text.substring(0, i) + '&' + text.substring(i));
                    break;
                }
            }
        }
    }

    @Nullable
    private static String getText(@NotNull Control control) {
        if (control.isDisposed()) {
            return null;
        }
        if (control instanceof Button button) {
            return button.getText();
        }
        // Any other kind of control has no text here, so apply leaves it alone.
        return control instanceof Label label ? label.getText() : null;
    }

    /**
     * apply only calls this for controls whose text getText returned, which are Buttons or Labels,
     * so the cast holds.
     */
    private static void setText(@NotNull Control control, @NotNull String text) {
        if (control instanceof Button button) {
            button.setText(text);
        }
        else {
            ((Label) control).setText(text);
        }
    }
}
