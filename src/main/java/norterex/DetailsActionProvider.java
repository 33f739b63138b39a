/*
 * Turns hrefs clicked in the details text into actions, tooltips and context menus. open,
 * getTooltip and populateMenu classify an href in the same order: branch link, reveal-commit link,
 * mail link, commit link, then plain URL. Branch and reveal links are recognised only when the
 * listener, the repository provider and the repository view are all set. Revealing a commit
 * resolves the SHA on the executor against a freshly opened repository, then hands the result to
 * the listener through Cleanup.asyncExec with the control that createPanel registered. The action
 * classes read the error reporter and the smart-link fields directly.
 */
package norterex;

import java.util.concurrent.Executor;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DetailsActionProvider implements LinkActions {

  @Nullable private final DetailsListener listener;
  @Nullable private final WorkspaceStore repositoryProvider;
  @Nullable private final RepositoryView repositoryView;
  @NotNull private final Executor executor;
  /**
   * These fields are package-visible because CopySmartLinkAction and the other actions read them.
   */
  @NotNull final ErrorReporter context;
  @Nullable final RepoSettings smartLinkContext;
  @Nullable final Preferences smartLinkSupport;
  /**
   * Set by CommitDetailsPanel.createPanel; revealCommit passes it to Cleanup.asyncExec.
   */
  private Control control;

  public DetailsActionProvider(@Nullable DetailsListener listener,
                               @Nullable WorkspaceStore repositoryProvider,
                               @Nullable RepositoryView repositoryView,
                               @NotNull Executor executor,
                               @NotNull ErrorReporter context,
                               @Nullable RepoSettings smartLinkContext,
                               @Nullable Preferences smartLinkSupport) {
    this.listener = listener;
    this.repositoryProvider = repositoryProvider;
    this.repositoryView = repositoryView;
    this.executor = executor;
    this.context = context;
    this.smartLinkContext = smartLinkContext;
    this.smartLinkSupport = smartLinkSupport;
  }

  @Override
  public void open(@NotNull String href, Object data) {
    final BranchLink ref = findBranch(href);
    if (ref != null) {
      notifyListener(ref.getBranch());
      return;
    }

    final CommitRef commitId = findCommitId(href);
    if (commitId != null) {
      revealCommit(commitId.getSha());
      return;
    }

    final MailRef mail = MailRef.parseMailHref(href);
    if (mail != null) {
      sendMail(mail);
      return;
    }

    final CommitRef detail = CommitRef.parseCommitHref(href);
    final CommitId sha = detail != null ? detail.getCommitId() : null;
    if (sha != null) {
      Cleanup.copyToClipboard(CommitLabels.format(sha));
      return;
    }

    UrlOpener.open(href);
  }

  @Override
  @Nullable
  public String getTooltip(@NotNull String href) {
    final BranchLink ref = findBranch(href);
    if (ref != null) {
      return "Select branch " + ref.getBranch().getName();
    }

    final CommitRef commitId = findCommitId(href);
    final String sha = commitId != null ? commitId.getSha() : null;
    // The commit tooltip appears only when CommitLabels.forHash yields a value. Commit-detail
    // hrefs and plain URLs get null.
    final CommitLabels prepared = sha != null ? CommitLabels.forHash(sha) : null;
    if (sha != null && prepared != null) {
      return "Select commit with ID " + CommitLabels.abbreviate(sha);
    }

    final MailRef mail = MailRef.parseMailHref(href);
    if (mail != null) {
      return "Compose email to '" + mail.getAddress() + "'.";
    }
    return null;
  }

  @Override
  public void populateMenu(@NotNull String href, Object data, @NotNull ActionSink menuBuilder, @NotNull Control parent) {
    final BranchLink ref = findBranch(href);
    if (ref != null) {
      menuBuilder.add(new SelectBranchAction(this, "Select Branch", ref));
      menuBuilder.add(createCopyAction("Copy Branch", ref.getBranch().getName()));
      return;
    }

    final CommitRef commitId = findCommitId(href);
    if (commitId != null) {
      menuBuilder.addDefault(new RevealCommitAction(this, "Reveal Commit", commitId));
      menuBuilder.add(createCopyAction("Copy ID", CommitLabels.abbreviate(commitId.getSha())));
      CommitId commit = commitId.getCommitId();
      Remotes repositoryContext = getRepositoryContext();
      // A SmartLink entry needs both a commit id and remotes; the Copy ID entry offers the
      // abbreviated SHA.
      if (commit != null && SmartLink.hasRemotes(repositoryContext)) {
        menuBuilder.add(createSmartLinkAction(commit, repositoryContext, commitId.getTitle()));
      }
      return;
    }

    final CommitRef detail = CommitRef.parseCommitHref(href);
    final CommitId sha = detail != null ? detail.getCommitId() : null;
    if (sha != null) {
      final String s1 = CommitLabels.format(sha);
      menuBuilder.add(createCopyAction("Copy ID", s1));

      String s2 = sha.toHexString();
      // Copy Full ID is added only when the formatted label is shorter than the full hex id.
      if (s1.length() < s2.length()) {
        menuBuilder.add(createCopyAction("Copy Full ID", s2));
      }

      Remotes repositoryContext = getRepositoryContext();
      if (SmartLink.hasRemotes(repositoryContext)) {
        menuBuilder.add(createSmartLinkAction(sha, repositoryContext, detail.getTitle()));
      }
      return;
    }

    final MailRef mail = MailRef.parseMailHref(href);
    if (mail != null) {
      menuBuilder.addDefault(new SendMailMenuAction(this, ActionLabels.format("Send Mail"), mail));
      menuBuilder.add(createCopyAction("Copy Email Address", mail.getAddress()));
      // The link's data object is joined as text in front of the address, as in "Name <address>".
      menuBuilder.add(createCopyAction("Copy Name <email>", data + " <" + mail.getAddress() + ">"));
      return;
    }

    // Any unrecognised href is treated as a URL.
    menuBuilder.addDefault(new OpenUrlAction("Open in Browser", href, "Open Browser", context));
    menuBuilder.add(createCopyAction("Copy URL", href));
  }

  public void setControl(Control control) {
    this.control = control;
  }

  private Action2 createCopyAction(String title, String text) {
    return new CopyTextAction(this, title, text);
  }

  @Nullable
  private Action2 createSmartLinkAction(@NotNull CommitId commitId,
                                       @NotNull Remotes repositoryContext,
                                       @Nullable String smartLinkerTitle) {
    // Returns null when either smart-link field is missing.
    return smartLinkContext != null && smartLinkSupport != null
           ? new CopySmartLinkAction(this, "Copy SmartLink", commitId, repositoryContext, smartLinkerTitle)
           : null;
  }

  final void revealCommit(@NotNull String commitHref) {
    // Work happens in three steps. Text that SHA_PATTERN does not match as a whole, for example
    // uppercase hex or text with surrounding spaces, is rejected with a dialog. On the calling
    // thread, a missing root then ends the call silently. Finally, the executor resolves the id,
    // and repositoryView must be non-null by this point.
    if (!CommitDetails.SHA_PATTERN.matcher(commitHref).matches()) {
      ErrorDialogs.showMessage("sgLogInfoDetailsCommitNotValid",
                 "Commit not valid",
                 "Text '"
                 + commitHref
                 + "' is no valid SHA.", null, false, context);
      return;
    }

    ObjectReader root = Check.notNull(repositoryView).getRoot();
    if (root == null) {
      return;
    }

    executor.execute(() -> {
        try {
          Config2 repository = Check.notNull(repositoryProvider).openConfig(root.getPath(), OpenMode2.DEFAULT);
          // The repository is closed in finally even when parsing throws. A RepositoryException
          // from opening or parsing ends in an error dialog.
          try {
            CommitId commitId = repository.parseObjectId(commitHref);
            Cleanup.asyncExec(() -> {
                Check.notNull(listener).showCommit(commitId);
              }, control);
          } finally {
            repository.closeRepository();
          }
        } catch (RepositoryException e) {
          ErrorDialogs.showError(e, false, context);
        }
      });
  }

  void notifyListener(@NotNull BranchRef2 branch) {
    // Does nothing when there is no listener.
    if (listener != null) {
      listener.showDetail(branch);
    }
  }

  void sendMail(final MailRef mail) {
    new SendMailAction(this, executor, mail).compose(context);
  }

  @Nullable
  private BranchLink findBranch(String href) {
    // When any of the three collaborators is missing, branch hrefs fall through to the later
    // checks; findCommitId applies the same rule to reveal hrefs.
    if (listener != null && repositoryProvider != null && repositoryView != null) {
      return BranchLink.parseBranchHref(href);
    } else {
      return null;
    }
  }

  @Nullable
  private CommitRef findCommitId(String href) {
    if (listener != null && repositoryProvider != null && repositoryView != null) {
      return CommitRef.parseRevealHref(href);
    } else {
      return null;
    }
  }

  @Nullable
  private Remotes getRepositoryContext() {
    if (repositoryView == null) {
      return null;
    }
    ObjectReader repository = repositoryView.getRoot();
    // Remotes come only from a root that is a ConversationRef; any other root, or no view, gives
    // null.
    return repository instanceof ConversationRef ? ((ConversationRef)repository).getRemotes() : null;
  }
}
