/*
 * Links each token category a lexer reports to the color segment it is painted with. Several
 * categories share one segment, so the three comment categories look alike, as do the three string
 * categories. The five plain categories, from PLAIN_TEXT to WHITESPACE_IMPORTANT, all use
 * ColorSegment.DEFAULT.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** The highlighting category of a lexer token; {@link #segment} is the color it is painted with. */
public enum TokenStyle {
    PLAIN_TEXT(ColorSegment.DEFAULT),
    IDENTIFIER(ColorSegment.DEFAULT),
    PUNCTUATION(ColorSegment.DEFAULT),
    WHITESPACE(ColorSegment.DEFAULT),
    WHITESPACE_IMPORTANT(ColorSegment.DEFAULT),
    KEYWORD(ColorSegment.keyword),
    TYPE(ColorSegment.type),
    LITERAL(ColorSegment.literal),
    ANNOTATION(ColorSegment.annotation),
    PRAGMA_SHEBANG(ColorSegment.pragma),
    VARIABLE(ColorSegment.variable),
    PARAMETER(ColorSegment.parameter),
    COMMENT(ColorSegment.comment),
    COMMENT_START_END(ColorSegment.comment),
    COMMENT_CONTENT(ColorSegment.comment),
    STRING(ColorSegment.string),
    STRING_START_END(ColorSegment.string),
    STRING_CONTENT(ColorSegment.string),
    /**
     * Interpolation has its own segment rather than the string one, so it can be colored apart
     * from the string around it.
     */
    STRING_INTERPOLATION(ColorSegment.interpolation),
    ESCAPE(ColorSegment.escape),
    TAG(ColorSegment.tag),
    ATTRIB_NAME(ColorSegment.attributeName),
    ATTRIB_VALUE(ColorSegment.attributeValue),
    CODE(ColorSegment.code),
    INVALID(ColorSegment.invalid);

    @NotNull
    public final ColorSegment segment;

    TokenStyle(@NotNull ColorSegment segment) {
        this.segment = segment;
    }
}
