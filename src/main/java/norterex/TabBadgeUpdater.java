package norterex;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Keeps the badge of a repository tab on the running and unread Agent conversations of its repository. */
final class TabBadgeUpdater {
    private final @NotNull BadgeManager owner;
    private final @NotNull TabItem tab;
    @NotNull BadgeCounts counts = BadgeCounts.NONE;
    private @Nullable Runnable subscription;
    private boolean stopped;

    TabBadgeUpdater(@NotNull BadgeManager owner, @NotNull TabItem tab) {
        this.owner = owner;
        this.tab = tab;
    }

    /** (Re)subscribes to the tab repository's conversation list; the storage is located in the background. */
    void start() {
        unsubscribe();
        Path repoPath = ((PathChange) Check.notNull(tab.getData())).getTarget();
        if (!Files.exists(repoPath.resolve(".git"))) {
            // a tab opened for a clone or an initialization: its repository's tab reads the badge once it is there
            return;
        }
        owner.executor.execute(() -> {
            ConversationKey2 key = BadgeManager.openStorage(repoPath);
            Cleanup.asyncExec(() -> {
                if (key != null && !stopped && subscription == null) {
                    subscription = owner.runner.subscribe(key, conversations -> {
                        counts = BadgeCounts.of(conversations);
                        owner.updateTabBadge(tab, counts);
                        owner.updateRedrawState();
                    });
                }
            });
        });
    }

    void stop() {
        stopped = true;
        unsubscribe();
    }

    private void unsubscribe() {
        if (subscription != null) {
            subscription.run();
            subscription = null;
        }
    }
}
