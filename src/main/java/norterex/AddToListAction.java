/*
 * Menu action that adds one branch ref, wrapped in a one-element list, through the owner's list
 * editor. The target list is the one the owner's list selector returns for the captured root.
 */
package norterex;

import java.util.Collections;

class AddToListAction extends Action2 {
  final ConversationRef selection;
  final BranchRef2 ref;
  final BranchActionsMenu owner;

  AddToListAction(BranchActionsMenu owner, String name, ConversationRef selection, BranchRef2 ref) {
    super(name);
    this.owner = owner;
    this.selection = selection;
    this.ref = ref;
  }

  @Override
  protected void execute() {
    this.owner.listEditor.add(this.selection, Collections.singletonList(this.ref), this.owner.listSelector.forRoot(this.selection));
  }
}
