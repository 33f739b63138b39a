/*
 * Click action for the stop button: it resets the agent of the conversation returned by the
 * supplier.
 */
package norterex;

import java.util.function.Supplier;

class StopButton extends Action2 {
    final AgentManager stopper;
    final Supplier conversationSupplier;

    StopButton(ConversationActions owner, String text, AgentManager stopper, Supplier conversationSupplier) {
        super(text);
        this.stopper = stopper;
        this.conversationSupplier = conversationSupplier;
    }

    @Override
    protected void execute() {
        // The supplier must return a conversation when clicked, or the check fails.
        this.stopper.resetAgent(Check.notNull((ConversationState)this.conversationSupplier.get()));
    }
}
