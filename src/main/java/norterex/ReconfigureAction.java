/*
 * Opens the AI setup wizard for the commit and entry using services from the owning
 * AiSetupActions, and runs the callback when the wizard reports back, ignoring its result.
 */
package norterex;

class ReconfigureAction extends Action2 {
	@Override
	protected void execute() {
		var prefs = new AiConfigWriter(
			commit,
			model,
			owner.settings,
			owner.client,
			owner.listener,
			owner.owner);
		var r = callback;
		prefs.show(i -> r.run());
	}

	final ConversationRef commit;
	final AiConfigEntry model;
	final Runnable callback;
	final AiSetupActions owner;

	ReconfigureAction(AiSetupActions owner, String label, ConversationRef commit, AiConfigEntry model, Runnable callback) {
		this.owner = owner;
		this.commit = commit;
		this.model = model;
		this.callback = callback;
		super(label);
	}
}
