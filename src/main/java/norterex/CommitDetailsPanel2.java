/*
 * Hosts three alternative detail controls in one container: a commit header, a comparison graph
 * and filter tabs, and a LayoutHost shows one of them at a time. selectedRef records which commit
 * the header currently describes. Repeated updates for that commit only bring the header back to
 * front instead of rebuilding it. showComparison and showTab reset selectedRef, so the next
 * updateDetails always rebuilds the header. All three controls share one DetailsActionProvider and
 * the same viewSwitcher.
 */
package norterex;

import com.miratra.norterex.AppContext;

import java.util.Objects;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CommitDetailsPanel2 {
   private final CommitDetailsPanel headerPanel;
   private final GraphPanel graphView;
   private final CountPanel filterView;
   private final LayoutHost viewSwitcher;
   private final CommitDetails detailsModel;
   private final Composite container;
   private final Control mainControl;
   private final Control graphControl;
   private final Control filterControl;
   /**
    * Null both when no commit is shown and after a comparison or tab has replaced the header.
    */
   @Nullable
   private CommitId selectedRef;
   /** The repository of the shown commit: where the links of the pane are resolved. */
   @Nullable
   private ConversationRef shownRepository;

   public CommitDetailsPanel2(
      PanelHost host, AppContext registry, RepoScope resources, @Nullable DetailsListener listener, @NotNull CommitSource source, ErrorReporter errorReporter, ComparisonPanelFactory panelFactory
   ) {
      this.headerPanel = new CommitDetailsPanel(registry.getFonts(), resources.getColors());
      this.graphView = new GraphPanel(panelFactory, registry.getFonts(), registry.getDateFormatProvider(), resources.getColors());
      this.filterView = new CountPanel(resources.getColors());
      this.detailsModel = new CommitDetails(registry.getDateFormatProvider());
      this.container = host.getControl();
      ControlBinding binding = ControlBinding.bind(this.container);
      // The view switcher takes its settings from the container binding, so it must exist before
      // the three controls are created with it.
      this.viewSwitcher = new LayoutHost(binding.getSettings());
      DetailsActionProvider actionProvider = new DetailsActionProvider(
         listener, RepoService.createClientFactory(registry), () -> this.shownRepository, registry.getExecutor(), errorReporter, new RepoSettings(), registry.getPreferences()
      );
      this.mainControl = this.headerPanel.createPanel(actionProvider, this.viewSwitcher);
      this.graphControl = this.graphView.create(actionProvider, this.viewSwitcher);
      this.filterControl = this.filterView.create(this.viewSwitcher);
      // The binding's handler is attached only after all three controls exist inside the
      // container.
      host.attach(null, binding.getHandler());
   }

   public Control getContainer() {
      return this.container;
   }

   public void dispose() {
      // Disposing the SWT container also disposes the three child controls created inside it.
      this.container.dispose();
   }

   public void updateDetails(@Nullable CommitEntry commit, @Nullable ConversationRef ref, @Nullable LogBranchState refEntries, boolean force) {
      CommitId newRef = commit != null ? commit.getCommitId() : null;
      this.shownRepository = ref;
      // Example: showing commit X twice without force only re-shows the header. Two consecutive
      // null commits also compare equal, so the header is not cleared a second time.
      if (Objects.equals(this.selectedRef, newRef) && !force) {
         this.viewSwitcher.show(this.mainControl);
      } else {
         this.selectedRef = ref != null ? newRef : null;
         // Both the commit and the conversation reference are needed. When the commit is set but
         // ref is null, selectedRef stays null while the header is cleared.
         if (newRef != null && ref != null) {
            String authorName = commit.getAuthorName();
            String authorEmail = commit.getAuthorEmail();
            String commitName = commit.getCommitterName();
            String commitEmail = commit.getCommitterEmail();
            CommitId treeId = commit.getTreeId();
            // showContent gets two callbacks: the first writes the formatted summary lines, the
            // second writes the message, the parents and, optionally, the ref details.
            this.headerPanel
               .showContent(
                  authorName,
                  authorEmail,
                  sink -> this.detailsModel
                        .formatDetails(
                           false,
                           newRef,
                           null,
                           false,
                           authorName,
                           authorEmail,
                           commit.getAuthorDate(),
                           commitName,
                           commitEmail,
                           commit.getCommitterDate(),
                           commit.getSubject(),
                           treeId,
                           sink
                        ),
                  sink -> {
                     ResolverKey detailsFeed = ref.getDetailsFeed();
                     this.detailsModel.loadDetails(commit.getMessage(), detailsFeed, null, sink);
                     this.detailsModel.appendCommits(commit.getParents(), sink);
                     // The ref section is written, after two units of spacing, only when branch
                     // entries were supplied.
                     if (refEntries != null) {
                        sink.ensureNewlines(2);
                        RefDetailsView.renderRefDetails(commit, refEntries, ref.getRefOrder(), sink, e -> sink.appendLink(((BranchRef2) e).getDisplayName(), BranchLink.createBranchHref((BranchRef2) e)));
                     }
                  }
               );
            this.viewSwitcher.show(this.mainControl);
         } else {
            this.headerPanel.clearDetails();
            this.viewSwitcher.show(this.mainControl);
         }
      }
   }

   public void showComparison(CommitEntry left, CommitEntry right, boolean working, @Nullable Commit2 viewSettings, @Nullable ConversationRef details) {
      // Cleared so that returning to a commit later always rebuilds the header.
      this.selectedRef = null;
      this.graphView.show(details, left, right, working, viewSettings);
      this.viewSwitcher.show(this.graphControl);
      this.headerPanel.clearDetails();
   }

   public void showTab(int index) {
      this.selectedRef = null;
      this.filterView.select(index);
      this.viewSwitcher.show(this.filterControl);
      this.headerPanel.clearDetails();
   }
}
