package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * The colours ColorProviderBase gives a compared text's rows, from the theme's diff colours: a row's background
 * ("diff.*.line"), else its mark ("diff.*"), the mark of the caret's or a selected row framed ("diff.*.frame"). Added
 * and created lines are the theme's added colours, removed ones its removed colours, modified and similar ones its
 * modified colours, lines matched in place its neutral colours.
 */
public final class MatchPalette {
    @NotNull
    private final Control control;

    public MatchPalette(@NotNull Control control) {
        this.control = control;
    }

    @NotNull
    public Color getMatchSimilarityColor(boolean background, boolean cursorOrSelected) {
        return color("diff.modified", background, cursorOrSelected);
    }

    @NotNull
    public Color getMatchInPlaceColor(boolean background, boolean cursorOrSelected) {
        return color("diff.neutral", background, false);
    }

    @NotNull
    public Color getMatchCreationColor(boolean background, boolean cursorOrSelected) {
        return color("diff.added", background, cursorOrSelected);
    }

    @NotNull
    public Color getModifiedColor(boolean background, boolean cursorOrSelected) {
        return color("diff.modified", background, cursorOrSelected);
    }

    @NotNull
    public Color getAddedColor(boolean background, boolean cursorOrSelected) {
        return color("diff.added", background, cursorOrSelected);
    }

    @NotNull
    public Color getRemovedColor(boolean background, boolean cursorOrSelected) {
        return color("diff.removed", background, cursorOrSelected);
    }

    @NotNull
    public Color getSelectionColor() {
        return ThemeColor.resolve(new ThemeColor("selection.background"), control);
    }

    @NotNull
    public Color getInactiveSelectionColor() {
        return ThemeColor.resolve(new ThemeColor("diff.highlight.background"), control);
    }

    @NotNull
    public Color getEmptyLineColor() {
        return ThemeColor.resolve(new ThemeColor("diff.hidden.background"), control);
    }

    @NotNull
    private Color color(@NotNull String key, boolean background, boolean cursorOrSelected) {
        return ThemeColor.resolve(new ThemeColor(background ? key + ".line" : cursorOrSelected ? key + ".frame" : key), control);
    }
}
