/*
 * An SWT listener that notices when a StyledText scrolls after a key press. A VerifyKey event
 * records the vertical and horizontal pixel offsets. Any other event it receives compares the
 * current offsets with that record and runs the callback if either has moved.
 */
package norterex;

import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

class ScrollWatcher2 implements Listener {
  final StyledText text;
  final Runnable onChange;

  private int topPixel;
  private int horizontalPixel;

  ScrollWatcher2(StyledText text, Runnable onChange) {
    this.text = text;
    this.onChange = onChange;
  }

  @Override
  public void handleEvent(@NotNull Event event) {
    // Remember the scroll position on a key press, report a change on any later event
    if (event.type == ST.VerifyKey) {
      topPixel = text.getTopPixel();
      horizontalPixel = text.getHorizontalPixel();
    }
    else if (topPixel != text.getTopPixel() || horizontalPixel != text.getHorizontalPixel()) {
      onChange.run();
    }
  }
}
