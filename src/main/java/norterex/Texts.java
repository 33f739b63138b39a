package norterex;

import org.eclipse.swt.widgets.Control;

final class Texts {
    private Texts() {
    }

    /** The text as the control shows it in the category: a label loses its mnemonic ampersands. */
    static String adjust(String text, TextCategory category, Control control) {
        return category == TextCategory.label ? text.replaceAll("&(.)", "$1") : text;
    }
}
