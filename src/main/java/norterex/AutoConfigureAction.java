package norterex;

class AutoConfigureAction extends Action2 {
    final ClaudeCliIntegration owner;
    final CodexSettingsPanel panel;

    AutoConfigureAction(ClaudeCliIntegration integration, String label) {
        super(label);
        owner = integration;
        panel = null;
    }

    AutoConfigureAction(CodexSettingsPanel panel, String text) {
        this.panel = panel;
        owner = null;
        super(text);
    }

    @Override
    protected void execute() {
        if (owner != null) {
            owner.start();
        } else {
            this.panel.start();
        }
    }
}
