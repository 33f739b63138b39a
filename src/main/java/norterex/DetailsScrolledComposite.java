package norterex;

import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

class DetailsScrolledComposite extends ScrolledComposite {
  final Composite parent;
  DetailsScrolledComposite(CommitDetailsPanel panel, Composite composite, int style, Composite parent) {
    this.parent = parent;
    super(composite, style);
  }

  // Default hints fall back to a width derived from the parent's font and a fixed height.
  @Override
  public Point computeSize(int wHint, int hHint, boolean changed) {
    if(wHint == -1) {
      wHint = ViewSettings.BASE_SIZE * ColorKeys.getAverageCharWidth(this.parent) * 5 / 2;
    }

    if(hHint == -1) {
      hHint = 100;
    }

    return new Point(wHint, hHint);
  }
}
