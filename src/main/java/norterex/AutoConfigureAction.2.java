package norterex;

class AutoConfigureAction extends ButtonAction {
    final CodexSettingsPanel panel;

    AutoConfigureAction(CodexSettingsPanel panel, String text) {
        this.panel = panel;
        super(text);
    }

    @Override
    protected void onAction() {
        this.panel.onShown();
    }
}
