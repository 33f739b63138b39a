package norterex;

/** Whether a conversation action is offered and whether it can be run now. */
public record ActionState(boolean available, boolean enabled) {
    public boolean isAvailable() {
        return available;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
