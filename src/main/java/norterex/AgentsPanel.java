/*
 * Keeps one AgentPane per normalized conversation path, each shown as a tab, with a placeholder
 * label in the content area when no tab is selected. The three entry points all go through
 * getOrCreateAgent, which creates or reuses the pane, binds it, and selects its tab. Each entry
 * point then hands its work to the pane's controller and requests a layout. Tab selection swaps
 * the visible control and the panel title, closing a tab removes and disposes its pane, and reset
 * disposes every pane.
 */
package norterex;

import com.miratra.norterex.AppContext;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentsPanel extends RepositoryPanel {
   @NotNull
   private final AppContext repositories;
   @NotNull
   private final FileMonitor2 settings;
   @NotNull
   private final WorkspaceStore bookmarks;
   @NotNull
   private final BranchActionSink conversationFactory;
   @NotNull
   private final Map<Path, AgentPane> agentsByPath = new LinkedHashMap<>();
   private TabFolder2 tabFolder;
   private ContainerPane container;
   private Control placeholder;
   /**
    * The pane last marked selected; onSelectionChanged uses it to deselect the previous pane
    * before marking the new one, and it is null before any selection or when no tab is selected.
    */
   @Nullable
   private AgentPane selectedAgent;

   AgentsPanel(@NotNull AppContext repositories,
               @NotNull FileMonitor2 settings,
               @NotNull RepositoryOwner parent,
               @NotNull WorkspaceStore bookmarks,
               @NotNull BranchActionSink conversationFactory) {
      super(parent, "agents");
      this.repositories = repositories;
      this.settings = settings;
      this.bookmarks = bookmarks;
      this.conversationFactory = conversationFactory;
      setTitle("Agent");
      initialize();
      // Hiding the panel calls cancelAll on every pane's controller, but the panes and their tabs
      // stay open.
      this.getWidget().addListener(SWT.Hide, e -> {
         for (AgentPane agent : this.agentsByPath.values()) {
            agent.controller().cancelAll();
         }
      });
   }

   @Override
   @NotNull
   protected Control createControl(@NotNull Composite parent) {
      Composite body = WidgetSetup.createComposite(parent);
      this.tabFolder = new TabFolder2("Agent repository tab folder", body);
      this.container = new ContainerPane(body);
      Label placeholderLabel = WidgetSetup.createLabel(this.container);
      placeholderLabel.setText("Open an Agent conversation from a repository.");
      this.placeholder = placeholderLabel;
      // No tabs exist yet, so the placeholder is the first content shown.
      this.container.show(this.placeholder);
      this.tabFolder.addSelectionListener(this::onSelectionChanged);
      this.tabFolder.setCloseHandler(this::closeAgent);
      // Show the repository path of the hovered tab as tooltip
      this.tabFolder.addListener(SWT.MouseMove, e -> {
         // The first tab whose bounds contain the pointer sets the tooltip and returns; if no tab
         // is hit, the tooltip is cleared below.
         for (int index = 0; index < this.tabFolder.getItemCount(); ++index) {
            if (this.tabFolder.getItems().get(index).getBounds().contains(e.x, e.y)) {
               TabItem item = this.tabFolder.getItems().get(index);
               // Item data is the AgentPane passed to addItem in getOrCreateAgent.
               AgentPane agent = (AgentPane)item.getData();
               this.tabFolder.setToolTipText(agent.getPath().toString());
               return;
            }
         }

         this.tabFolder.setToolTipText(null);
      });
      SectionBuilder sb = SectionBuilder.create(body);
      sb.addControl(this.tabFolder);
      sb.setContent(this.container);
      return body;
   }

   @Override
   @Nullable
   protected Control createHeader(@NotNull Shell parent) {
      return null;
   }

   @Override
   protected void reset() {
      // Panes are disposed before the map is cleared, and super.reset runs last, after this
      // panel's state is emptied.
      for (AgentPane agent : this.agentsByPath.values()) {
         agent.dispose();
      }

      this.agentsByPath.clear();
      this.selectedAgent = null;
      super.reset();
   }

   final void openConversation(@NotNull ConversationRef conversation,
                               @NotNull Identified changeTerm,
                               @NotNull List<CommitWithLabels> commits,
                               @Nullable BranchRef2 preselectedCommit,
                               @Nullable Refreshable parent) {
      // Creating or reusing the pane also binds it to the conversation and parent and selects its
      // tab before the controller opens the conversation.
      AgentPane agent = this.getOrCreateAgent(conversation, parent);
      agent.controller().openConversation(changeTerm, commits, preselectedCommit);
      this.updateLayout();
   }

   void openAgentConversation(@NotNull AgentRun run,
                                      @Nullable Refreshable parent) {
      // Fails with IllegalStateException when the run's record has no ConversationContext.
      ConversationRef conversation = getConversation(run.getRecord()).getRepository();
      AgentPane agent = this.getOrCreateAgent(conversation, parent);
      agent.controller().attachRun(run, true);
      this.updateLayout();
   }

   void sendToAgent(@NotNull ConversationRef conversation,
                            @NotNull ConversationResult content,
                            @Nullable Refreshable parent) {
      AgentPane agent = this.getOrCreateAgent(conversation, parent);
      agent.controller().send(content);
      this.updateLayout();
   }

   @NotNull
   AgentPane getOrCreateAgent(@NotNull ConversationRef conversation,
                                      @Nullable Refreshable parent) {
      Path path = conversation.getPath().normalize();
      AgentPane pane = this.agentsByPath.get(path);
      if (pane == null) {
         AgentPane newPane = new AgentPane(this.repositories,
                                           this.settings,
                                           this.bookmarks,
                                           this.conversationFactory,
                                           this,
                                           this.container,
                                           conversation);
         // A new pane stays hidden until onSelectionChanged shows it through the container.
         newPane.getControl().setVisible(false);
         this.agentsByPath.put(path, newPane);
         // The tab is appended at the end and carries the pane as its data, which findTab and the
         // tooltip listener rely on.
         TabItem tab = this.tabFolder.addItem(this.tabFolder.getItemCount(), this.getAgentTitle(newPane), newPane);
         // Each time the controller reports it has finished, the tab title is recomputed with the
         // current pending count.
         newPane.controller().onFinished(() -> this.updateTabTitle(newPane, tab));
         pane = newPane;
      }

      // Binding runs for both new and existing panes, so a reused pane picks up the latest
      // conversation and parent.
      pane.bind(conversation, parent);
      // findTab throws if no tab holds this pane.
      this.tabFolder.setSelection(this.findTab(pane));
      if (this.selectedAgent != pane) this.onSelectionChanged(); // the present TabFolder2 reports only the user's selection
      return pane;
   }

   private void onSelectionChanged() {
      if (this.selectedAgent != null) {
         this.selectedAgent.setSelected(false);
      }

      // getSelectedData is null when no tab is selected, which shows the placeholder and resets
      // the title.
      this.selectedAgent = (AgentPane)this.tabFolder.getSelectedData();
      this.container.show(this.selectedAgent != null ? this.selectedAgent.getControl() : this.placeholder);
      if (this.selectedAgent != null) {
         this.setTitle("Agent - " + this.getAgentTitle(this.selectedAgent));
         this.selectedAgent.setSelected(true);
      } else {
         this.setTitle("Agent");
      }
   }

   private void closeAgent(@NotNull AgentPane agent) {
      // Asserts that the map held exactly this pane under its path before removing it.
      Check.that(this.agentsByPath.remove(agent.getPath()) == agent);
      this.findTab(agent).close();
      agent.dispose();
   }

   @NotNull
   private TabItem findTab(@NotNull AgentPane agent) {
      // Matches tab data by identity; orElseThrow raises NoSuchElementException when the pane has
      // no tab.
      return this.tabFolder.getItems().stream()
              .filter(item -> item.getData() == agent)
              .findFirst()
              .orElseThrow();
   }

   @NotNull
   private String getAgentTitle(@NotNull AgentPane agent) {
      Repository5 repository = this.repositories.getState().getRepoMap().get(agent.getPath());
      // Prefers the repository name from the application state; otherwise it uses the last path
      // segment, so "/work/demo" becomes "demo".
      return repository != null ? repository.getName() : agent.getPath().getFileName().toString();
   }

   private void updateTabTitle(@NotNull AgentPane agent,
                               @NotNull TabItem tab) {
      int count = agent.controller().pendingCount();
      // With a pending count of 3 the title becomes "demo (3)"; a count of 0 leaves just the name.
      String title = this.getAgentTitle(agent) + (count > 0 ? " (" + count + ")" : "");
      tab.setText(title);
   }

   private void updateLayout() {
      // Lays out immediately when visible; otherwise the layout is deferred until the panel is
      // shown.
      if (this.isShowing()) {
         this.relayout();
      } else {
         this.scheduleLayout();
      }
   }

   @NotNull
   private static ConversationContext getConversation(@NotNull AgentRunRecord snapshot) {
      AgentRunContext context = snapshot.getContext();
      if (context instanceof ConversationContext arc) {
         return arc;
      } else {
         throw new IllegalStateException("Agent snapshot requires SgAgentConversation context.");
      }
   }
}
