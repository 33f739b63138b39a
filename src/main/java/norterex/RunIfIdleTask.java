/*
 * Action that runs the given Runnable only while the owning session's running flag is false;
 * otherwise executing does nothing.
 */
package norterex;

class RunIfIdleTask extends Action2 {

    final AgentSession2 owner;
    final Runnable action;

    RunIfIdleTask(AgentSession2 owner, String text, Runnable action) {
        super(text);
        this.owner = owner;
        this.action = action;
    }

    @Override
    protected void execute() {
        if (!owner.running) {
            action.run();
        }
    }
}
