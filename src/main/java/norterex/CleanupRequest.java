/*
 * Bundles the result of a deletion run for one owner conversation: the entries that were deleted,
 * the failures and whether the run was cancelled. The constructor copies both lists, so later
 * changes to the caller's lists don't show here, and the getters hand out unmodifiable lists.
 * forConversation builds the empty, uncancelled result.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The outcome of deleting Agent conversations: what was deleted, and what failed. */
final class CleanupRequest {
    private final @NotNull ConversationRef owner;
    private final @NotNull List<CleanupEntry> entries;
    private final @NotNull List<ErrorContext> failures;
    private final boolean cancelled;

    CleanupRequest(@NotNull ConversationRef owner, @NotNull List<CleanupEntry> entries, @NotNull List<ErrorContext> failures,
                   boolean cancelled) {
        this.owner = owner;
        // List.copyOf rejects null elements, so a null entry or failure fails here with a
        // NullPointerException.
        this.entries = List.copyOf(entries);
        this.failures = List.copyOf(failures);
        this.cancelled = cancelled;
    }

    /** Nothing deleted in the repository. */
    static @NotNull CleanupRequest forConversation(@NotNull ConversationRef owner) {
        return new CleanupRequest(owner, List.of(), List.of(), false);
    }

    @NotNull List<CleanupEntry> getEntries() {
        return entries;
    }

    @NotNull List<ErrorContext> getTargets() {
        return failures;
    }

    boolean hasFailures() {
        return !failures.isEmpty();
    }

    boolean isCancelled() {
        return cancelled;
    }
}
