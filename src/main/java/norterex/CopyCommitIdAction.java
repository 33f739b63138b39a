/*
 * Menu action that copies the commit ID given at construction to the clipboard.
 */
package norterex;

class CopyCommitIdAction extends Action2 {
   final String commitId;

   CopyCommitIdAction(CommitLinkHandler owner, String title, String commitId) {
      super(title);
      this.commitId = commitId;
   }

   @Override
   protected void execute() {
      Cleanup.copyToClipboard(this.commitId);
   }
}
