/*
 * Answers every palette request of the diff views with a theme colour, looked up by a "diff.*" key
 * through ThemeColors against the display given at construction. Most public methods are aliases
 * that forward to one of a few lookups: background, foreground, syntax, highlight, current line,
 * gutter, hidden, frame and fill colours. The left-named methods return removed colours and the
 * right-named ones return added colours. The class holds no colour of its own, so each call makes
 * a new lookup.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/**
 * The diff views' palette, read from the theme's "diff.*" keys. The left side is the removed text,
 * the right side the added text; a {@code line} argument picks the pale whole-line colour over the
 * stronger colour of the changed text itself.
 */
public class ColorScheme2 implements StyleColorProvider, LineDocument {
    /**
     * The display every theme lookup is made against.
     */
    private final Display display;

    public ColorScheme2(@NotNull Display display) {
        this.display = display;
    }

    @NotNull
    private Color color(@NotNull String key) {
        return ThemeColors.getColor(key, display);
    }

    @NotNull
    private Color fill(@NotNull String kind, boolean line) {
        // With line true the key gets a ".line" suffix, so fill("added", true) reads
        // "diff.added.line" and fill("added", false) reads "diff.added".
        return color(line ? "diff." + kind + ".line" : "diff." + kind);
    }

    public Color background() {
        return color("diff.background");
    }

    public Color backgroundColor() {
        return background();
    }

    public Color getBackground() {
        return background();
    }

    public Color getDefaultBackground() {
        return background();
    }

    public Color getPaneBackground() {
        return background();
    }

    public Color normalColor() {
        return background();
    }

    public Color getForeground() {
        return color("diff.foreground");
    }

    public Color getDefaultForeground() {
        return getForeground();
    }

    /** The syntax colour of a character class (theme keys "diff.syntax.*"); plain and atomic characters take the text colour. */
    @Override
    @NotNull
    public Color colorOf(@NotNull ColorSegment style) {
        // Each constant from atomicMarker to atomicGlyph matches the "atomic" prefix, so it takes
        // the foreground like DEFAULT. Any other constant reads "diff.syntax." plus its enum name;
        // keyword reads "diff.syntax.keyword". Renaming a ColorSegment constant therefore changes
        // the key it looks up.
        return style == ColorSegment.DEFAULT || style.name().startsWith("atomic") ? getForeground() : color("diff.syntax." + style.name());
    }

    public Color highlightBackground() {
        return color("diff.highlight.background");
    }

    public Color getHighlightBackground() {
        return highlightBackground();
    }

    public Color highlightColor() {
        return color("diff.highlight");
    }

    public boolean isLineHighlightEnabled() {
        // Always true, so this palette gives no way to turn line highlighting off.
        return true;
    }

    public Color currentLineColor() {
        return color("diff.currentLine");
    }

    public Color lineHighlightColor() {
        return currentLineColor();
    }

    /**
     * The gap between changes shares the current-line key instead of having its own.
     */
    public Color getGapBackground() {
        return currentLineColor();
    }

    public Color getGutterBackground() {
        return color("diff.gutter.background");
    }

    public Color getGutterForeground() {
        return color("diff.gutter.foreground");
    }

    public Color getWrapGuideColor() {
        return color("diff.wrapGuide");
    }

    public Color getButtonForeground() {
        return color("diff.button.foreground");
    }

    public Color getCommentBackground() {
        return color("diff.comment.background");
    }

    public Color getHiddenBackground() {
        return color("diff.hidden.background");
    }

    public Color getHiddenForeground() {
        return color("diff.hidden.foreground");
    }

    /**
     * Blank areas use the hidden foreground key.
     */
    public Color blankColor() {
        return getHiddenForeground();
    }

    /**
     * The plain added, removed and modified colours are the frame keys, not the fills.
     */
    public Color getAddedColor() {
        return addedFrame();
    }

    public Color getRemovedColor() {
        return removedFrame();
    }

    public Color getModifiedColor() {
        return modifiedFrame();
    }

    public Color addedFill(boolean line) {
        return fill("added", line);
    }

    public Color removedFill(boolean line) {
        return fill("removed", line);
    }

    public Color modifiedFill(boolean line) {
        return fill("modified", line);
    }

    public Color addedFrame() {
        return color("diff.added.frame");
    }

    public Color removedFrame() {
        return color("diff.removed.frame");
    }

    public Color modifiedFrame() {
        return color("diff.modified.frame");
    }

    /**
     * Both change-colour aliases forward to the modified fill with the same line choice.
     */
    public Color changeColor(boolean line) {
        return modifiedFill(line);
    }

    public Color getChangedBackground(boolean line) {
        return modifiedFill(line);
    }

    public Color neutralColor(boolean line) {
        return fill("neutral", line);
    }

    public Color getNeutralColor(boolean line) {
        return neutralColor(line);
    }

    public Color leftTint(boolean line) {
        return removedFill(line);
    }

    public Color rightTint(boolean line) {
        return addedFill(line);
    }

    public Color getLeftBackground(boolean line) {
        return removedFill(line);
    }

    public Color getRightBackground(boolean line) {
        return addedFill(line);
    }

    /**
     * The left and right text colours return the same fill keys as the left and right backgrounds.
     */
    public Color getLeftTextColor(boolean line) {
        return removedFill(line);
    }

    public Color getRightTextColor(boolean line) {
        return addedFill(line);
    }

    /**
     * The primary and secondary backgrounds are always the whole-line fills: removed for the left
     * side, added for the right.
     */
    public Color primaryBackground() {
        return removedFill(true);
    }

    public Color secondaryBackground() {
        return addedFill(true);
    }

    /**
     * The edge and line colours of both sides are frame keys.
     */
    public Color getLeftEdgeColor() {
        return removedFrame();
    }

    public Color getRightEdgeColor() {
        return addedFrame();
    }

    public Color getLeftLineColor() {
        return removedFrame();
    }

    public Color getRightLineColor() {
        return addedFrame();
    }
}
