package norterex;

/**
 * Turns mouse events on the dictation button into click and
 * press-and-hold gestures.
 *
 * <p>Each press toggles the pressed state. A release that comes at least
 * 500 ms after the press that turned it on ends the gesture as a hold; a
 * quicker release is a click and leaves the state on until the next press.
 */
final class PressTracker {
    private boolean pressed;
    private boolean pending;
    private int pressTime;

    /**
     * Registers a press. Reports {@code true} when the state is now
     * pressed (start recording), {@code false} otherwise (stop recording).
     */
    boolean press(int time) {
        this.pressed = !this.pressed;
        this.pending = this.pressed;
        this.pressTime = time;
        return this.pressed;
    }

    /**
     * Registers a release. Reports {@code true} when it ends a hold of at
     * least 500 ms (stop recording); reports {@code false} when no press is
     * pending or the gesture was a click.
     */
    boolean release(int time) {
        if (!this.pending) {
            return false;
        }

        this.pending = false;
        if (time - this.pressTime < 500) {
            return false;
        }

        this.pressed = false;
        return true;
    }

    boolean isPressed() {
        return this.pressed;
    }

    void clear() {
        this.pressed = false;
        this.pending = false;
    }
}
