package norterex;

import org.jetbrains.annotations.NotNull;

/** A view showing a comparison of two files, as Export as HTML-File reads it. */
interface CompareWindow {
    /** The compared contents shown. */
    @NotNull
    ChangeRef getComparison();

    /** The options the files were compared with. */
    @NotNull
    CompareOptions getOptions();

    /** Hands the shown comparison's blocks (unchanged and changed lines) to the exporter, in order. */
    void render(@NotNull HtmlExporter exporter);
}
