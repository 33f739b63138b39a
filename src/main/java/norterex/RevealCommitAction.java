/*
 * Menu action that asks its DetailsActionProvider to reveal the commit whose SHA the stored
 * CommitRef holds.
 */
package norterex;

class RevealCommitAction extends Action2 {
  final DetailsActionProvider owner;
  final CommitRef commitRef;
  RevealCommitAction(DetailsActionProvider owner, String title, CommitRef commitRef) {
    this.owner = owner;
    this.commitRef = commitRef;
    super(title);
  }

  @Override
  protected void execute() {
    this.owner.revealCommit(this.commitRef.getSha());
  }

}
