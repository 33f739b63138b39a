package norterex;

/** Whether a conversation action is offered and whether it can be run now. */
public record ActionState(boolean visible, boolean enabled) {
}
