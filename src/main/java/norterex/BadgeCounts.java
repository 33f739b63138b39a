/*
 * Tallies a repository's Agent conversations for a tab badge. Each conversation counts as running
 * or else as unread, and the failed ones are a subset of the unread.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The Agent conversations of a repository a tab badge counts: running ones, and unread ones (some of them failed). */
final class BadgeCounts {
    static final BadgeCounts NONE = new BadgeCounts(0, 0, 0);

    private final int running;
    private final int failed;
    private final int unread;

    private BadgeCounts(int running, int failed, int unread) {
        this.running = running;
        this.failed = failed;
        this.unread = unread;
    }

    static @NotNull BadgeCounts of(@NotNull List<NewConversationSelection> conversations) {
        int running = 0;
        int failed = 0;
        int unread = 0;
        // Running takes precedence, so a running conversation is never also counted as unread, and
        // a failed one counts only if it is unread.
        for (NewConversationSelection conversation : conversations) {
            if (conversation.getStatus() == AgentRunDisplayStatus.RUNNING) {
                running++;
            } else if (conversation.unread()) {
                unread++;
                if (conversation.getStatus() == AgentRunDisplayStatus.FAILED) {
                    failed++;
                }
            }
        }
        return new BadgeCounts(running, failed, unread);
    }

    int getTotal() {
        // Failed is already inside unread, so it is not added again. For example, 2 running plus 3
        // unread, one of them failed, gives a total of 5.
        return running + unread;
    }

    int getRunning() {
        return running;
    }

    int getFailed() {
        return failed;
    }

    int getUnread() {
        return unread;
    }
}
