/*
 * Menu action that opens the model settings page for the panel's current conversation with the
 * stored error reporter.
 */
package norterex;

import com.miratra.norterex.AppContext;

class AgentSessionRunTask extends Action2 {
  final AppContext target;
  final ErrorReporter ownerContext;
  final AgentSessionPanel owner;

  AgentSessionRunTask(
    AgentSessionPanel owner,
    String label,
    AppContext target,
    final ErrorReporter ownerContext
  ) {
    super(label);
    this.owner = owner;
    this.target = target;
    this.ownerContext = ownerContext;
  }

  @Override
  protected void execute() {
    // The conversation is captured now. The supplier stays true only while the panel is not
    // disposed and still shows that same conversation instance.
    final ConversationState conversation = owner.conversation;
    ModelSettingsPage.open(
      target.getAgentEnvironment(),
      conversation,
      ownerContext,
      () -> !owner.isDisposed() && owner.conversation == conversation
    );
  }
}
