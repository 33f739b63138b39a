/*
 * A left text pane whose SWT control comes from the owning panel's createLeftControl, reached
 * through the factory. factory is assigned before the super call so createControl can use it even
 * during construction.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

class LeftTextPane extends TextPane {
  final MergePanelFactory factory;

  LeftTextPane(
    MergePanelFactory factory, String side, Composite parent, PaneOptions styler, Settings2 settings,
    PaneCallbacks initializer, LineDocument doc
  ) {
    this.factory = factory;
    super(side, parent, styler, settings, initializer, doc);
  }

  @Override
  protected Control createControl(final @NotNull Composite parent) {
    if(parent==null) reportNull(0);
    return factory.panel.createLeftControl(parent);
  }

  /**
   * Always throws, naming argument 0.
   */
  private static void reportNull(int argIndex) {
    String message = String.format("Argument %s for @NotNull parameter must not be null", "0");
    IllegalArgumentException throwable = new IllegalArgumentException(message);
    throw throwable;
  }
}
