/*
 * Menu action that copies a SmartLink for one commit to the clipboard. execute hands the
 * provider's settings, preferences and error reporter to SmartLinkCopier, together with a
 * formatting function and a clipboard consumer. userName is passed to formatSmartLink as its forge
 * argument.
 */
package norterex;

import java.util.function.Consumer;

class CopySmartLinkAction extends Action2 {
  final CommitId commit;
  final Remotes context;
  final String userName;
  final DetailsActionProvider owner;
  CopySmartLinkAction(DetailsActionProvider owner, String title, CommitId commit, Remotes context, String userName) {
    this.owner = owner;
    this.commit = commit;
    this.context = context;
    this.userName = userName;
    super(title);
  }

  @Override
  protected void execute() {
    RepoSettings settings = this.owner.smartLinkContext;
    Preferences preferences = this.owner.smartLinkSupport;
    ErrorReporter reporter = this.owner.context;
    CommitId commitId = this.commit;
    Remotes remotes = this.context;
    String title = this.userName;
    SmartLinkCopier.copy(true, settings, preferences, reporter, (options) -> {
      return CommitDetails.formatSmartLink(commitId, remotes, title, options);
    }, (Consumer<String>) (link) -> {
      Cleanup.copyToClipboard(link);
    });
  }

}
