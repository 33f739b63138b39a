/*
 * Menu action that removes one branch ref, wrapped in a one-element list, through the owner's list
 * editor. It works on the list the owner's list selector returns for the captured root.
 */
package norterex;

import java.util.Collections;

class RemoveFromListAction extends Action2 {
  final ConversationRef selection;
  final BranchRef2 ref;
  final BranchActionsMenu owner;

  RemoveFromListAction(BranchActionsMenu owner, String name, ConversationRef selection, BranchRef2 ref) {
    super(name);
    this.owner = owner;
    this.selection = selection;
    this.ref = ref;
  }

  @Override
  protected void execute() {
    this.owner.listEditor.remove(this.selection, Collections.singletonList(this.ref), this.owner.listSelector.forRoot(this.selection));
  }
}
