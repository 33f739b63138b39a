/*
 * A task that writes the page's current settings into a conversation and then cancels its run, but
 * only if the supplied condition still holds and the conversation is still in the expected state.
 */
package norterex;

import java.util.function.BooleanSupplier;

class ModelSettingsApplier extends Task {
    final BooleanSupplier condition;
    final ConversationState context;
    final AgentConfig request;
    final AgentManager updater;
    final ModelSettingsPage panel;

    ModelSettingsApplier(BooleanSupplier condition, ConversationState context, AgentConfig request, AgentManager updater, ModelSettingsPage panel) {
        this.condition = condition;
        this.context = context;
        this.request = request;
        this.updater = updater;
        this.panel = panel;
    }

    @Override
    protected void run() {
        // Checked again here because the status can change while the dialog is open: it must still
        // carry the submitted config's id and still be editable.
        if (!this.condition.getAsBoolean() || !this.context.getStatus().getId().equals(this.request.getId()) || !this.context.getStatus().isEditable()) {
            return;
        }
        this.updater.applyEdit(this.context, this.panel.getCurrentSettings());
        this.updater.cancelRun(this.context);
    }
}
