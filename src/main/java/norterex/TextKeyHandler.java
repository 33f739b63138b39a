/*
 * A callback taking a StyledText and an SWT event, returning a boolean.
 */
package norterex;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;

public interface TextKeyHandler {

  boolean handle (final StyledText owner, final Event event);

}
