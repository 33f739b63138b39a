package norterex;

/** An action over a changes view's compare session. */
abstract class SessionTask extends Action2 {
    final ViewSession session;

    SessionTask(ViewSession session) {
        this.session = session;
    }

    @Override
    protected final void execute() {
        onRun();
    }

    protected abstract void onRun();
}
