package norterex;

/**
 * Knows commits whose loading waits for other work; NONE holds nothing back.
 */
public interface OnHoldProvider {
    OnHoldProvider NONE = new OnHoldProvider() {
    };
}
