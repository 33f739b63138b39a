package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Receives styled text: text appended while a style (bold, italic, colour, link, ...) is set,
 * or with a style of its own, and line formats such as bullets and indents.
 */
public interface RichTextSink {
    void setBold(boolean bold);

    void setItalic(boolean italic);

    void setUnderline(boolean underline);

    void setStrikeThrough(boolean strikeThrough);

    void setHighlight(boolean highlight);

    /** Shows the following text in the monospaced font. */
    void setCode(boolean code);

    /** Grows the font of the following text by the given points; 0 is the normal size. */
    void setFontSizeDelta(int delta);

    void setIndent(int indent);

    @Nullable
    ColorKey getColor();

    void setColor(@Nullable ColorKey color);

    void setBackground(@Nullable ColorKey background);

    void setLink(@Nullable ColorKey link);

    void appendText(@Nullable String text);

    /** Ends the text with at least the given number of line breaks. */
    void ensureNewlines(int count);

    /** The number of characters written since the last line break. */
    int getColumn();

    void appendBold(@Nullable String text);

    void appendItalic(@Nullable String text);

    void appendStrikeThrough(@Nullable String text);

    void appendHighlight(@Nullable String text);

    void appendLink(@Nullable String linkText, @NotNull String linkData);

    void appendColored(@Nullable String text, @NotNull ColorKey color);

    int getLength();

    void addLineBullet(@Nullable Boolean bullet);

    void addLineFormat(@Nullable Boolean isOrdered, int level, @NotNull Object key);
}
