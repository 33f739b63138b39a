/*
 * Notification shown for one detected agent, carrying its name, the path where it was found, the
 * store and a callback. populateOptions writes the message and registers the Configure and Ignore
 * keys defined in AgentAutoDetector. onAction matches those keys, and any other action falls
 * through to the superclass. Ignoring and dismissing both report to the store, and dismissal also
 * passes the current time.
 */
package norterex;

import java.nio.file.Path;
import java.util.function.Consumer;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;

class AgentDetectedNotice extends Notification {

    final String agentName;
    final Path executablePath;
    /**
     * Receives the consumer that AgentAutoDetector.detectAll takes as its cancellation argument;
     * it is called with the agent on Configure.
     */
    final Consumer<? super Identified> onConfigure;
    final Identified agent;
    final AgentSessionStore store;

    AgentDetectedNotice(
        String typeId, String key, String title, String message,
        Severity severity, Image icon, boolean closeable, Notifier notifier,
        String agentName, Path executablePath, Consumer<? super Identified> onConfigure,
        Identified agent, AgentSessionStore store) {
        super(typeId, key, title, message, severity, icon, closeable, notifier);
        this.agentName = agentName;
        this.executablePath = executablePath;
        this.onConfigure = onConfigure;
        this.agent = agent;
        this.store = store;
    }

    @Override
    public void populateOptions(@NotNull DataWriter writer, @NotNull ActionList actions) {
        writer.append(agentName);
        writer.append(" was found at ");
        writer.appendEmphasized(executablePath.toString());
        writer.append(".");
        writer.appendLineBreaks(2);
        writer.append("NorteRex directly integrates with ");
        writer.append(agentName);
        writer.append(", providing a ");
        writer.appendEmphasized("streamlined GUI");
        writer.append(" for ");
        writer.appendEmphasized("fully autonomous agent workflows");
        writer.append(". It puts Git and its history at the center, using branches, worktrees, "
            + "and the Graph to organize, isolate, understand, and review agent activity.");

        actions.addAction("Configure", AgentAutoDetector.configureAction);
        actions.addAction("Ignore", AgentAutoDetector.ignoreAction);
    }

    @Override
    public void onAction(@NotNull String action) {
        if (action.equals(AgentAutoDetector.configureAction)) {
            // Configure deactivates the notice before running the callback, whereas Ignore updates
            // the store first and deactivates afterwards.
            setActive(false);
            onConfigure.accept(agent);
        } else if (action.equals(AgentAutoDetector.ignoreAction)) {
            store.ignore(agent);
            setActive(false);
        } else {
            super.onAction(action);
        }
    }

    @Override
    public void onDismiss() {
        store.dismiss(agent, System.currentTimeMillis());
        // The store is updated before the superclass handles the dismissal.
        super.onDismiss();
    }
}
