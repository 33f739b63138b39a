package norterex;

/** A changes view whose comparison can ignore whitespace changes. */
interface IgnoreWhitespaceHolder {
    boolean isIgnoreWhitespace();

    void setIgnoreWhitespace(boolean ignore);

    /** Whether Ignore Whitespace is reset when another file is shown (AutoResetIgnoreWhitespaceProp, unless the view was told otherwise). */
    boolean isAutoResetEnabled();

    void setAutoReset(boolean enabled);
}
