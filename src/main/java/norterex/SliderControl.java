package norterex;

/** The sliding scrollbar of a panel, as the views that scroll it see it. */
public interface SliderControl {
    boolean isVisible();

    int getValue();

    void setValue(int value);

    /** Sets the slider's range, thumb and increments; resetValue moves it back to the start. */
    void setSliderValues(boolean resetValue, int scale, int condensed, int thumbLength, int trackLength);
}
