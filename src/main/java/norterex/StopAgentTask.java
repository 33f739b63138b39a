/*
 * Action that calls stop on its owning session without checking whether it is running.
 */
package norterex;

class StopAgentTask extends Action2 {

    final AgentSession2 owner;

    StopAgentTask(AgentSession2 owner, String text) {
        super(text);
        this.owner = owner;
    }

    @Override
    protected void execute() {
        owner.stop();
    }
}
