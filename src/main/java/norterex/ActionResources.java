/*
 * Supplies the title and description of the HTML export action, each passed through Messages.get
 * by its English text.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** The texts of Export as HTML-File (ExportHtmlAction). */
final class ActionResources {
    private ActionResources() {
    }

    @NotNull
    static String title() {
        return Messages.get("Export as HTML-File...");
    }

    @NotNull
    static String description() {
        return Messages.get("Writes the compared files side by side into an HTML file");
    }
}
