/*
 * Stacks the agent pane's parts from the top: conversation row, settings area, model row and
 * prompt editor. Spacing is two average character widths. computeSize adds up the preferred
 * heights, reserving at least 220 character widths of height for the settings area and three lines
 * for the editor. layout gives both rows their preferred heights and subtracts four spacings. It
 * splits the rest between the editor, which gets at most half, and the settings area. The editor's
 * scroll bar shows only when its text needs more height than it was given.
 */
package norterex;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

class ModelLayout extends Layout {

  private final int padding;
  private final int spacing;
  final Composite conversationComposite;
  final Composite settingsComposite;
  final AgentPane owner;

  ModelLayout(AgentPane _owner, Composite _conversationComposite, Composite _settingsComposite) {
    owner = _owner;
    conversationComposite = _conversationComposite;
    settingsComposite = _settingsComposite;
    padding = ColorKeys.getAverageCharWidth(owner.root);
    spacing = 2 * padding;
  }

  protected Point computeSize(Composite _parent, int _widthHint, int _heightHint, boolean _changed) {
    Point _conversationSize = WidgetUtil.getPreferredSize(conversationComposite, _changed);
    Point _settingsSize = WidgetUtil.getPreferredSize(settingsComposite, _changed);
    Point _metadataSize = WidgetUtil.getPreferredSize(owner.settingsArea, _changed);
    int _width = _widthHint != -1 ? _widthHint : Math.max(_metadataSize.x, Math.max(_conversationSize.x, _settingsSize.x));
    // Example: padding 7 gives spacing 14; with rows of 30 and 25, a settings area of 100 and a
    // three-line editor of 60, the height is 30+25+max(1540,100)+60+56 = 1711.
    int _height = _heightHint != -1 ? _heightHint : _conversationSize.y + _settingsSize.y + Math.max(220 * padding, _metadataSize.y) + owner.outputView.computeHeight(_width, 3) + 4 * spacing;

    return new Point(_width, _height);
  }

  protected void layout(Composite _parent, boolean _changed) {
    Rectangle _clientArea = _parent.getClientArea();
    // A zero-size client area, for example before the pane is shown, leaves all bounds unchanged.
    if (_clientArea.width == 0 || _clientArea.height == 0) {
      return;
    }

    int _conversationHeight = WidgetUtil.getPreferredSize(conversationComposite, _changed).y;
    int _settingsPaneHeight = WidgetUtil.getPreferredSize(settingsComposite, _changed).y;
    // Space shared by the settings area and the editor, held at 0 when the rows alone fill the
    // client area.
    int _promptHeight = Math.max(0, _clientArea.height - _conversationHeight - _settingsPaneHeight - 4 * spacing);

    // the output view gets at most half of the remaining height
    int _defaultOutputHeight = Math.min(_promptHeight / 2, owner.outputView.computeHeight(_clientArea.width, 3));
    int _preferredOutputHeight = owner.outputView.computeHeight(_clientArea.width, -1);
    // The default never exceeds half because of the min above, so clamp gets a valid range.
    // Example: with 400 remaining, a three-line height of 60 and a preferred 300, the default is
    // 60, the output gets 200, and the settings area gets 200.
    int _outputHeight = Math.clamp(_preferredOutputHeight, _defaultOutputHeight, _promptHeight / 2);

    final int _metadataHeight = _promptHeight - _outputHeight;
    int _y = _clientArea.y;
    WidgetUtil.setBounds(_clientArea.x, _y, _clientArea.width, _conversationHeight, conversationComposite);
    _y += _conversationHeight + spacing;

    WidgetUtil.setBounds(_clientArea.x, _y, _clientArea.width, _metadataHeight, owner.settingsArea);
    _y += _metadataHeight + spacing;
    WidgetUtil.setBounds(_clientArea.x, _y, _clientArea.width, _settingsPaneHeight, settingsComposite);
    _y += _settingsPaneHeight + spacing;
    WidgetUtil.setBounds(_clientArea.x, _y, _clientArea.width, _outputHeight, owner.outputView.getControl());
    // In the example above, 300 > 200, so the editor shows its scroll bar.
    owner.outputView.setVerticalBarVisible(_preferredOutputHeight > _outputHeight);
  }
}
