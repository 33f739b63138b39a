package norterex;

class AutoConfigureAction extends Action2 {
    final ClaudeCliIntegration owner;

    AutoConfigureAction(ClaudeCliIntegration integration, String label) {
        super(label);
        owner = integration;
    }

    @Override
    protected void execute() {
        owner.startAutoDetect();
    }
}
