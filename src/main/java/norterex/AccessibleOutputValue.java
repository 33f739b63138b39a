/*
 * Gives the output text widget its accessible value. When the shown model has no activities, the
 * value is the model's key resolved as hint text. Otherwise it is the header of the block on the
 * caret's line, if that block's id is a skip key.
 */
package norterex;

import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.jetbrains.annotations.NotNull;

class AccessibleOutputValue extends AccessibleControlAdapter {
  final OutputPane owner;

  AccessibleOutputValue(OutputPane _owner) {
    owner = _owner;
  }

  public void getValue(final @NotNull AccessibleControlEvent _event) {
    // Only the control itself (child id -1) gets a value; queries for children are left
    // unanswered.
    if (_event.childID != -1) {
      return;
    }

    if (owner.currentModel != null && owner.currentModel.getSource().getActivities().isEmpty()) {
      _event.result = TextResolver.resolve(owner.currentModel.getKey(), TextKind.hint, owner.textWidget);
    } else {
      final int _lineIndex = owner.textWidget.getLineAtOffset(owner.textWidget.getCaretOffset());
      // Blocks are keyed by line index, so a line without a block yields null and leaves the
      // result unset.
      final RenderedBlock _block = owner.lineModel.getBlocks().get(_lineIndex);
      if (_block != null && DisplayModelBuilder.isSkipKey(_block.id())) {
        _event.result = _block.header();
      }
    }
  }
}
