/*
 * Menu action that sends its commit ID to the owning handler's reveal consumer, the same path as
 * opening the link.
 */
package norterex;

class RevealCommitAction2 extends Action2 {
   final String commitId;
   final CommitLinkHandler owner;

   RevealCommitAction2(CommitLinkHandler owner, String title, String commitId) {
      super(title);
      this.owner = owner;
      this.commitId = commitId;
   }

   @Override
   protected void execute() {
      this.owner.onRevealCommit.accept(this.commitId);
   }
}
