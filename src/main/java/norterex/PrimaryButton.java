/*
 * Click action for the primary conversation button: it fetches the current conversation, counts a
 * statistic for the agent's provider and the current phase, then either sets a steer handler or
 * applies the handler, according to the phase. The supplier must return a conversation whose
 * status has an agent, or the checks fail.
 */
package norterex;

import com.miratra.norterex.AppContext;

import java.util.function.Supplier;

class PrimaryButton extends Action2 {
    final Supplier conversationSupplier;
    final AppContext session;
    final AgentManager launcher;
    final AgentRunner options;
    final ConversationActions owner;

    PrimaryButton(
            ConversationActions owner,
            String text,
            Supplier conversationSupplier,
            AppContext session,
            AgentManager launcher,
            AgentRunner options
    ) {
        super(text);
        this.owner = owner;
        this.conversationSupplier = conversationSupplier;
        this.session = session;
        this.launcher = launcher;
        this.options = options;
    }

    @Override
    protected void execute() {
        ConversationState state = Check.notNull((ConversationState)this.conversationSupplier.get());
        ConversationPhase phase = this.owner.phase;
        AgentRef ref = Check.notNull(state.getStatus().getAgent());
        // Key form: "agent." plus the provider id plus "." plus the phase key, for example a
        // provider with id p in the RESUME phase counts "agent.p.resume".
        this.session.getMetrics().record("agent." + ref.getProvider().getId() + "." + phase.key);
        // Only STEER takes the steer path; START and RESUME both apply the handler.
        if (phase == ConversationPhase.STEER) {
            this.launcher.setSteerHandler(state, this.options);
        } else {
            this.launcher.applyHandler(state, this.options);
        }
    }
}
