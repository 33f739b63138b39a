package norterex;

class AgentSessionRunTask extends Action2 {
  final AiIntegrationSettings target;
  final ErrorReporter ownerContext;
  final AgentSessionPanel owner;

  AgentSessionRunTask(
    AgentSessionPanel owner,
    String label,
    AiIntegrationSettings target,
    final ErrorReporter ownerContext
  ) {
    super(label);
    this.owner = owner;
    this.target = target;
    this.ownerContext = ownerContext;
  }

  @Override
  protected void execute() {
    final ConversationState conversation = owner.conversation;
    ModelSettingsPage.open(
      target.getId(),
      conversation,
      ownerContext,
      () -> !owner.isDisposed() && owner.conversation == conversation
    );
  }
}
