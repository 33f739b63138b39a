/*
 * Keeps a scroll position inside 0 to max, where max is the content size minus the offset, never
 * below zero, and re-clamps the position on each resize.
 */
package norterex;

final class ClampedScroll implements ScrollState {
    private int value;
    private int max;

    @Override
    public int getValue() {
        return this.value;
    }

    @Override
    public void setValue(int v) {
        // Math.clamp keeps the value inside [0, max]; with max 50, a request of 80 becomes 50 and
        // -5 becomes 0.
        this.value = Math.clamp(v, 0, this.max);
    }

    @Override
    public void resize(boolean b, int visible, int minimum, int offset, int size) {
        // With size 300 and offset 120 the maximum is 180; if the offset exceeds the size, the
        // maximum stays 0 rather than going negative.
        this.max = Math.max(0, size - offset);
        // A true flag resets to the top; otherwise the old value is clamped, since it may exceed a
        // maximum that has just shrunk.
        this.value = b ? 0 : Math.clamp(this.value, 0, this.max);
    }

    @Override
    public boolean canScroll() {
        return true;
    }
}
