/*
 * Action whose execute stops the AgentSession2 given at construction.
 */
package norterex;

class StoppableTask extends Action2
{
	final AgentSession2 owner;

	StoppableTask( AgentSession2 owner, String abstractTool )
	{
		super( abstractTool );
		this.owner = owner;
	}

	@Override
	protected void execute()
	{
		owner.stop();
	}
}
