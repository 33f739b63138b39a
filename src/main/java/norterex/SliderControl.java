package norterex;

/**
 * The sliding scrollbar of a panel, as the views that scroll it see it. It is the ScrollTarget that
 * VirtualBlockManager moves (SplitDiffPane hands itself over): the target's position is the slider's
 * value, its updateScroll the slider's values, and it is ready while the slider is visible.
 */
public interface SliderControl extends ScrollTarget {
    boolean isVisible();

    int getValue();

    void setValue(int value);

    /** Sets the slider's range, thumb and increments; resetValue moves it back to the start. */
    void setSliderValues(boolean resetValue, int scale, int condensed, int thumbLength, int trackLength);

    @Override
    default int getTopPixel() {
        return getValue();
    }

    /** VirtualBlockManager passes the new top position. */
    @Override
    default void scrollBy(int offset) {
        setValue(offset);
    }

    @Override
    default void updateScroll(boolean reposition, int topLine, int center, int bottomOffset, int totalLines) {
        setSliderValues(reposition, topLine, center, bottomOffset, totalLines);
    }

    @Override
    default boolean isReady() {
        return isVisible();
    }
}
