package norterex;

/** An action that does nothing. */
final class NoOpAction extends Action2 {
    @Override
    protected void execute() {
    }
}
