package norterex;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.miratra.norterex.AppContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The full agent view of a repository tab: the list of the repository's agent conversations in the sidebar, and the
 * selected conversation with its composer below. The list follows the AgentManager while agent mode is on.
 */
final class AgentViewPanel {
    private final @NotNull AgentManager manager;
    private final @NotNull Path root;
    private final @NotNull DateFormatter dateFormatter;
    private final @NotNull String splitKey;
    private final @NotNull ConfigStore configStore;
    private final @NotNull Consumer<NewConversationSelection> onSelect;
    private final @NotNull Supplier<ConversationRef> repository;
    private final @NotNull BooleanSupplier active;
    private final @NotNull BooleanSupplier disposed;
    private final @NotNull Runnable onOpen;
    private final @NotNull Table list;
    private final @NotNull ConversationDisplay display;
    private final @NotNull ConversationRunner runner;
    // the first commit's conversation selector above the conversation: its title, status mark and drop-down list
    private final @NotNull ConversationPane header;
    private final @NotNull Action2 moreConversations;
    private @NotNull List<NewConversationSelection> conversations = List.of();
    private @Nullable ConversationKey2 key;
    // the conversation shown, selected in the list once the list has it
    private @Nullable String shownId;
    private @Nullable Runnable unsubscribe;
    private boolean agentMode;

    AgentViewPanel(@NotNull AppContext context, @NotNull Path root, @NotNull DateFormatProvider dateFormat,
                   @NotNull Composite parent, @NotNull Composite statusParent, @NotNull String splitKey,
                   @NotNull Runnable onOpen, @NotNull Consumer<NewConversationSelection> onSelect,
                   @NotNull Supplier<ConversationRef> repository, @NotNull BooleanSupplier active,
                   @NotNull BooleanSupplier disposed, @NotNull RevealCallback reveal, @NotNull ErrorReporter errorReporter) {
        AgentServices agents = context.getAgentEnvironment();
        this.manager = agents.agentManager();
        this.root = root;
        this.dateFormatter = dateFormat.getDateFormatter();
        this.splitKey = splitKey;
        this.configStore = context.getConfigStore();
        this.onSelect = onSelect;
        this.repository = repository;
        this.active = active;
        this.disposed = disposed;
        this.onOpen = onOpen;

        list = new Table(parent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL);
        new TableColumn(list, SWT.LEFT).setWidth(220);
        new TableColumn(list, SWT.LEFT).setWidth(110);
        list.addListener(SWT.Selection, e -> onSelectionChanged());
        list.addListener(SWT.DefaultSelection, e -> onOpen.run());

        runner = new ConversationRunner(manager, agents.getGitClient(), repository, () -> !disposed.getAsBoolean(),
                                        run -> showRun(run), errorReporter);
        display = new ConversationDisplay(context, statusParent, manager, agents.getAgentLookup(), runner,
                                          repository, reveal, errorReporter);
        // opening the drop-down selects the shown conversation in the list; its More row goes to the full list
        header = new ConversationPane(display.createHeaderArea(), dateFormat, agents.getDetectorHost(),
                                      "Select Agent conversation", id -> select((String) id));
        moreConversations = Action2.create("More...", () -> {
            onOpen.run();
            list.setFocus();
        });
        updateHeader();
    }

    /** Restores the split between transcript and composer. */
    void loadSettings(@NotNull ConfigStore store) {
        int position = store.getInt(splitKey, 750);
        display.getSplit().setWeights(position, 1000 - position);
    }

    @NotNull
    Control getControl() {
        return list;
    }

    @NotNull
    Control getStatusControl() {
        return display.getControl();
    }

    /** The agent view offers no filter menu. */
    @NotNull
    ViewFilter getFilter() {
        return ViewFilter.NONE;
    }

    /** The transcript's share of the conversation split, in thousandths. */
    int getSplitPosition() {
        int[] weights = display.getSplit().getWeights();
        int total = weights[0] + weights[1];
        return total > 0 ? weights[0] * 1000 / total : 750;
    }

    /** Follows the repository's conversations while agent mode is on; shows none while it is off. */
    void setAgentMode(boolean enabled) {
        agentMode = enabled;
        follow();
    }

    /** Reloads the conversation list of the tab's repository. */
    void refresh() {
        follow();
        if (key != null) {
            manager.releaseSession(key);
        }
    }

    // subscribes to the conversation list of the tab's repository when that changed (the subscription loads it)
    private void follow() {
        ConversationRef conversation = agentMode ? repository.get() : null;
        ConversationKey2 newKey = conversation != null ? new ConversationKey2(root, conversation.getRepoDir()) : null;
        if (newKey == null || !newKey.equals(key)) {
            unsubscribeList();
            key = newKey;
            if (newKey != null) {
                unsubscribe = manager.subscribe(newKey, this::setConversations);
            } else {
                setConversations(List.of());
                shownId = null;
                display.show(null);
            }
        }
    }

    /** Runs the task only while the view is not disposed. */
    @NotNull
    Runnable wrap(@NotNull Runnable runnable) {
        return () -> {
            if (!disposed.getAsBoolean() && !list.isDisposed()) {
                runnable.run();
            }
        };
    }

    void setFocus() {
        list.setFocus();
    }

    /** Shows the conversation of the run and selects it in the list. */
    void showRun(@NotNull AgentRun run) {
        if (list.isDisposed()) {
            return;
        }
        display.show(manager.attachLive(run, 0L, null));
        select(run.getRecord().getConversationId());
    }

    /**
     * Opens a new conversation of the agent whose runs target the commits and branch, and asks the tab to show this
     * view; nothing while agent mode is off or no repository is shown.
     */
    void compose(@NotNull Identified agent, @NotNull List<CommitId> revisions, @Nullable BranchRef2 branch) {
        ConversationRef conversation = repository.get();
        if (!agentMode || conversation == null || list.isDisposed()) {
            return;
        }
        runner.setTargets(revisions, branch);
        display.show(manager.openConversation(new ConversationKey2(root, conversation.getRepoDir()), agent));
        shownId = null;
        list.deselectAll();
        updateHeader();
        onOpen.run();
        display.setFocus();
    }

    /** Shows the stored conversation and selects it in the list. */
    void showResult(@NotNull ConversationRef conversation, @NotNull ConversationResult result) {
        if (list.isDisposed()) {
            return;
        }
        String id = result.conversation().conversationId();
        display.show(manager.openStored(conversation, id, 0L, result.getTitle()));
        select(id);
    }

    void dispose() {
        unsubscribeList();
        display.show(null);
        if (!list.isDisposed()) {
            configStore.setInt(splitKey, getSplitPosition());
            list.dispose();
        }
        display.getControl().dispose();
    }

    private void setConversations(@NotNull List<NewConversationSelection> newConversations) {
        if (list.isDisposed()) {
            return;
        }
        conversations = List.copyOf(newConversations);
        list.setItemCount(conversations.size());
        for (int i = 0; i < conversations.size(); i++) {
            NewConversationSelection conversation = conversations.get(i);
            TableItem item = list.getItem(i);
            String title = conversation.title() != null ? conversation.title() : conversation.getId();
            item.setText(0, (conversation.unread() ? "* " : "") + title);
            item.setText(1, conversation.getStatus().getLabel() + (conversation.getTimestamp() > 0
                    ? ", " + dateFormatter.format(new Date(conversation.getTimestamp())) : ""));
        }
        if (shownId != null) {
            select(shownId);
        }
        updateHeader();
    }

    private void onSelectionChanged() {
        int index = list.getSelectionIndex();
        ConversationRef conversation = repository.get();
        if (index < 0 || index >= conversations.size() || conversation == null || !active.getAsBoolean()) {
            return;
        }
        open(conversations.get(index));
    }

    /** Shows the stored conversation and hands the choice to the tab. */
    private void open(@NotNull NewConversationSelection selection) {
        ConversationRef conversation = repository.get();
        if (conversation == null || list.isDisposed()) {
            return;
        }
        shownId = selection.getId();
        display.show(manager.openStored(conversation, selection.getId(), selection.getTimestamp(), selection.title()));
        onSelect.accept(selection);
        select(selection.getId());
    }

    /** The selector's title is the shown conversation's; its list the repository's conversations. */
    private void updateHeader() {
        NewConversationSelection shown = null;
        for (NewConversationSelection conversation : conversations) {
            if (conversation.getId().equals(shownId)) {
                shown = conversation;
            }
        }
        String title = shown != null ? (shown.title() != null ? shown.title() : shown.getId()) : "Agent conversations";
        NewConversationSelection selected = shown;
        header.update("<b>" + escapeMarkup(title) + "</b>", selected != null ? selected.summary() : null, selected, conversations,
                      chosen -> open((NewConversationSelection) chosen),
                      (target, conversation) -> {
                          // the title's context menu; the drop-down's moving selection shows nothing until a row is chosen
                          if (target instanceof ActionSink menu) {
                              menu.add(Action2.create("Show Conversation", () -> open((NewConversationSelection) conversation)));
                          }
                      }, moreConversations);
    }

    private static @NotNull String escapeMarkup(@NotNull String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void select(@NotNull String conversationId) {
        shownId = conversationId;
        updateHeader();
        for (int i = 0; i < conversations.size(); i++) {
            if (conversations.get(i).getId().equals(conversationId)) {
                list.setSelection(i);
                return;
            }
        }
        list.deselectAll();
    }

    private void unsubscribeList() {
        if (unsubscribe != null) {
            unsubscribe.run();
            unsubscribe = null;
        }
    }
}
