package norterex;

/** The color class of one character of a text line; the atomic ones are skipped as a whole by word-wise caret moves. */
public enum ColorSegment {
    DEFAULT,
    comment,
    string,
    escape,
    interpolation,
    keyword,
    literal,
    type,
    annotation,
    pragma,
    variable,
    parameter,
    tag,
    attributeName,
    attributeValue,
    code,
    invalid,
    atomicMarker,
    atomicSymbol,
    atomicPlaceholder,
    atomicSeparator,
    atomicIndicator,
    atomicGlyph
}
