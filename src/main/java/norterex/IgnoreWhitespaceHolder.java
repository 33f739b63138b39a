package norterex;

/** A changes view whose comparison can ignore whitespace changes. */
interface IgnoreWhitespaceHolder {
    boolean isIgnoreWhitespace();

    void setIgnoreWhitespace(boolean ignore);
}
