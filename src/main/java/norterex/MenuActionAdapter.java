/*
 * Forwards listener callbacks to an ActionSink. A plain run triggers the sink's default action,
 * while an event is first turned into an action by the MenuContext and then performed.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class MenuActionAdapter extends AbstractListener
{
	final ActionSink target;
	final MenuContext converter;

	// Constructors =================================================================================

	MenuActionAdapter(ContextMenuHost owner, final ActionSink pClient, final MenuContext pConverter)
	{
		converter = pConverter;
		this.target = pClient;
	}

	// Overridden methods =================================================================================

	@Override
	protected void run()
	{
		this.target.performDefault();
	}

	@Override
	protected void actionPerformed(@NotNull final Event2 pEvent)
	{
		// The converter maps the event to the action handed to the sink, so the event itself never
		// reaches the sink.
		this.target.perform(converter.getAction(pEvent));
	}
}
