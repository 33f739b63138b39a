package norterex;

/**
 * How a graph row's ref label is drawn: plain or focused, as a tag, or as a stash.
 */
public enum RefStyle {
    NORMAL, FOCUSED, TAG, TAG_FOCUSED, STASH
}
