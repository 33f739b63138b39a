/*
 * On each AutoRefresh tick, redraws the output lines whose rendered blocks changed, doing nothing
 * while the text widget is hidden.
 */
package norterex;

import org.eclipse.swt.widgets.Widget;

class AutoRefreshTimer extends AutoRefresh {

  final OutputPane owner;

  AutoRefreshTimer(OutputPane _owner, int _autoRefresh, boolean _throttle, Widget _widget) {
    super(_autoRefresh, _throttle, _widget::isDisposed);
    owner = _owner;
  }

  @Override
  protected void tick() {
    if (owner.textWidget.isVisible()) {
      owner.redrawChangedLines();
    }
  }
}
