/*
 * Button action that opens the owning pane's pending prompts menu as a popup anchored at the
 * prompts toolbar.
 */
package norterex;

class PromptsButton extends Action2 {
    final ModelSettingsPane owner;

    PromptsButton(ModelSettingsPane owner, String text) {
        super(text);
        this.owner = owner;
    }

    @Override
    protected void execute() {
        ContextMenus.showPopup(this.owner.promptsControl, (Check.notNull(this.owner.pendingAction)));
    }
}
