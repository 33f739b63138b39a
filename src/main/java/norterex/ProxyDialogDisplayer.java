/*
 * Forwards every ErrorReporter call to whichever reporter AgentNoteWorkflow.resolveDialogDisplayer
 * picks at the moment of the call, so the dialog owner is chosen late rather than at construction.
 * Since that method asserts the EDT, each forwarded call here must be made on the UI thread.
 */
package norterex;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

/// Resolves dialog owner only when this service's UI commands execute.
class ProxyDialogDisplayer implements ErrorReporter {
    final AgentNoteWorkflow workflow;

    ProxyDialogDisplayer(AgentNoteWorkflow workflow) {
        this.workflow = workflow;
    }

    @Override
    @Nullable
    public Shell getShell() {
        return workflow.resolveDialogDisplayer().getShell();
    }

    @Override
    public boolean canShowDialogs() {
        return workflow.resolveDialogDisplayer().canShowDialogs();
    }

    @Override
    public boolean register(@org.jetbrains.annotations.NotNull WindowHandle taskProgress) {
        return workflow.resolveDialogDisplayer().register(taskProgress);
    }

    @Override
    public void unregister(@org.jetbrains.annotations.NotNull WindowHandle taskProgress) {
        workflow.resolveDialogDisplayer().unregister(taskProgress);
    }
}
