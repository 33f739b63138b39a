/*
 * Implements ContextSource2 over a fixed list of entries that belong to one conversation. The list
 * is copied at construction. hasActivity and hasOutput scan the copy with EntryPredicates. render
 * returns an owner-only CleanupRequest when the list is empty; otherwise it hands itself and all
 * its flags to the AgentCleanup renderer.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

final class ListBackedSource implements ContextSource2 {
  @NotNull
  private final ConversationRef owner;

  @NotNull
  private final List<EntryPredicates> entries;
  final AgentCleanup renderer;

  ListBackedSource(AgentCleanup renderer, ConversationRef owner, List entries) {
    this.renderer = renderer;
    this.owner = owner;
    // List.copyOf makes an unmodifiable snapshot, so later changes to the caller's list are not
    // seen. It also rejects null elements with a NullPointerException.
    this.entries = List.copyOf(entries);
  }

  @Override
  @NotNull
  public List getEntries() {
    return this.entries;
  }

  @Override
  public boolean hasActivity() {
    return this.entries.stream().anyMatch(EntryPredicates::isActivity);
  }

  @Override
  public boolean hasOutput() {
    return this.entries.stream().anyMatch(EntryPredicates::isOutput);
  }

  @Override
  @NotNull
  public CleanupRequest render(boolean showReasoning, boolean expandCollapsed, @NotNull Action3 action, @NotNull CancelToken cancel) throws CancellationException2 {
    // With no entries the renderer is not called at all. The result names only the owning
    // conversation.
    if (this.entries.isEmpty()) {
      return CleanupRequest.forConversation(this.owner);
    }
    return this.renderer.execute(this, showReasoning, expandCollapsed, action, cancel);
  }

  @NotNull
  final ConversationRef getOwner() {
    return this.owner;
  }
}
