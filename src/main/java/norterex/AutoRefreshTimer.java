package norterex;

import org.eclipse.swt.widgets.Widget;

class AutoRefreshTimer extends AutoRefresh {

  final OutputPane owner;

  AutoRefreshTimer(OutputPane _owner, int _autoRefresh, boolean _throttle, Widget _widget) {
    super(_autoRefresh, _throttle, _widget);
    owner = _owner;
  }

  @Override
  protected void refreshOutput() {
    if (owner.textWidget.isVisible()) {
      owner.redrawChangedLines();
    }
  }
}
