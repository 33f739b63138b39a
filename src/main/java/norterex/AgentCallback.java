/*
 * Passes agent events to an AgentSession2 view: a status result appends the run's output text and
 * refreshes the view's state, and a message opens an error dialog.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class AgentCallback implements AgentEventSink {

  final AgentSession2 view;

  AgentCallback(AgentSession2 _view) {
    view = _view;
  }

  @Override
  public void onStatus(final @NotNull AgentResult _result) {
    // A failed run clears the earlier output first, so only this run's text remains.
    if (_result.getRun().isFailed()) {
      view.output.clear();
    }
    view.output.append(_result.getRun().getOutput().getText());
    view.updateState();
  }

  @Override
  public void onMessage(final @NotNull String _message) {
    MessageBoxes.show("sgAgentCliDialogError", view.getShell(), "Failed to run Agent.", _message, false, view.parent, new TextKind[0]);
  }
}
