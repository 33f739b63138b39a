package norterex;

/**
 * A scroll position kept by value (ClampedScroll): the ScrollTarget that VirtualBlockManager moves,
 * in that class's own terms. Setting the value is the target's scrollBy (which takes the new top),
 * resize is its updateScroll and canScroll its isReady.
 */
interface ScrollState extends ScrollTarget {
    int getValue();

    void setValue(int value);

    void resize(boolean reset, int visible, int minimum, int offset, int size);

    boolean canScroll();

    @Override
    default int getTopPixel() {
        return getValue();
    }

    @Override
    default void scrollBy(int offset) {
        setValue(offset);
    }

    @Override
    default void updateScroll(boolean reposition, int topLine, int center, int bottomOffset, int totalLines) {
        resize(reposition, topLine, center, bottomOffset, totalLines);
    }

    @Override
    default boolean isReady() {
        return canScroll();
    }
}
