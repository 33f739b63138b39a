package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;

/**
 * A {@link LinkClickHandler} for Agent text that adds a Copy entry to its context menu.
 */
class AgentTextContextHandler
  extends LinkClickHandler
{
  final CommitLinkHandler contextMenuSink;
  final AgentSessionPanel owner;

  AgentTextContextHandler( AgentSessionPanel owner, StyledText text, LinkActions linkActions, CommitLinkHandler contextMenuSink)
  {
    super(text, linkActions);
    this.owner = owner;
    this.contextMenuSink = contextMenuSink;
  }

  @Override
  public void handleEvent(final @NotNull Event event) {
    // Mouse-up events are ignored while the owner reports a pressed state.
    if (event.type == SWT.MouseUp && owner.pressed)
      return;

    super.handleEvent(event);
  }

  @Override
  protected void populateMenu( final @NotNull Point screenLocation,  final @NotNull ActionSink sink )
  {
    sink.add(new DeleteSelectedTask(this, "Copy"));
    contextMenuSink.fireMenu(sink);
  }
}
