/*
 * Builds the Agent conversation list for one workflow key by merging three sources: unread ids
 * from workflow-local storage, session records that match the key, and the saved conversation
 * overviews. Each overview becomes one entry, using its run record when one exists. Run records
 * left without an overview are then added as undated entries. The merged list is sorted and
 * returned as an unmodifiable copy.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Loads saved Agent conversations and sorts them for the conversation list.
 */
public final class ConversationListLoader {
  private static final Logger LOG = LoggerFactory.getLogger("norterex.agent.sessions");
  /**
   * Sort order: running conversations come first (key 0 against 1), then newer timestamps, then
   * ascending id. For example, two idle conversations with timestamps 200 and 100 appear as 200
   * and then 100. Runs with no overview carry timestamp 0, so among idle entries they sort after
   * dated ones.
   */
  private static final Comparator ORDER = Comparator.comparingInt((NewConversationSelection conversation) -> {
    return conversation.getStatus() == AgentRunDisplayStatus.RUNNING ? 0 : 1;
  }).thenComparing(Comparator.comparingLong(NewConversationSelection::getTimestamp).reversed()).thenComparing(NewConversationSelection::getId);

  @NotNull
  private final AgentRunStore sessions;
  @NotNull
  private final AgentLookup repository;
  @NotNull
  private final WorkflowExecutor unreadStore;

  /**
   * Creates a conversation list loader.
   *
   * @param sessions    session index
   * @param repository  Agent repository reader
   * @param unreadStore workflow-local unread-state storage
   */
  public ConversationListLoader(@NotNull AgentRunStore sessions, @NotNull AgentLookup repository, @NotNull WorkflowExecutor unreadStore) {
    this.sessions = sessions;
    this.repository = repository;
    this.unreadStore = unreadStore;
  }

  /**
   * Loads all conversations for the supplied workflow key.
   *
   * @param key         workflow/key that scopes the conversations
   * @param cancelToken cancellation token used while reading Agent overviews
   * @return loaded conversations sorted for display
   */
  @NotNull
  public List listConversations(@NotNull ConversationKey2 key, @NotNull CancelToken cancelToken) {
    Path workflowPath = key.getPath();
    // Starts empty, so when the key has no path, or when loading fails, every conversation is
    // shown as read and the list still loads.
    Set unreadIds = Set.of();
    if (workflowPath != null) {
      try {
        unreadIds = this.unreadStore.getListener(workflowPath).findWorkflowIds("agent");
      } catch (RepositoryException e) {
        LOG.error("Failed to load unread Agent conversation state from " + workflowPath + ": " + e.getMessage(), e);
      }
    }

    AgentStorage storage = new AgentStorage();
    // Maps conversation id to run record. If two records share an id, the later one replaces the
    // earlier value.
    Map sessionsById = new LinkedHashMap();
    Iterator sessionIterator = this.sessions.getRuns().iterator();

    while (sessionIterator.hasNext()) {
      AgentRunRecord session = (AgentRunRecord) sessionIterator.next();
      // Only runs that match the key are kept, and a run is dropped while its conversation is
      // pending deletion in this workflow's storage.
      if (key.matches(session) && !storage.isConversationPendingDeletion(workflowPath, session.getConversationId())) {
        sessionsById.put(session.getConversationId(), session);
      }
    }

    List conversations = new ArrayList();
    Iterator iterator = AgentStore.listOverviews(workflowPath, this.repository, cancelToken).iterator();

    while (iterator.hasNext()) {
      AgentOverview overview = (AgentOverview) iterator.next();
      String sessionId = overview.getId();
      // Removing the record here means that, once this loop ends, the map holds only runs that had
      // no saved overview.
      AgentRunRecord session = (AgentRunRecord) sessionsById.remove(sessionId);
      boolean unread = unreadIds.contains(sessionId);
      if (session != null) {
        // Title, timestamp and summary come from the saved overview, and the run state comes from
        // the session record.
        conversations.add(NewConversationSelection.fromRun(session, overview.getTitle(), overview.getTimestamp(), overview.getSummary(), unread));
      } else {
        conversations.add(NewConversationSelection.fromOverview(overview, unread));
      }
    }

    iterator = sessionsById.values().iterator();

    while (iterator.hasNext()) {
      AgentRunRecord session = (AgentRunRecord) iterator.next();
      // With no overview, the session's own title is used, along with timestamp 0 and no summary.
      conversations.add(NewConversationSelection.fromRun(session, session.getTitle(), 0L, null, unreadIds.contains(session.getConversationId())));
    }

    conversations.sort(ORDER);
    return List.copyOf(conversations);
  }
}
