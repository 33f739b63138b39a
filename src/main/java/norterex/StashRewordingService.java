package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Rewords the stashes of a repository tab whose subject ends with "@ai": their new message is to come from an AI
 * service (an LLM with the user's API key). The program has no such service and the settings hold no API key, so the
 * reworder finds the stashes that ask for it and reports, once per stash, that it can't reword them.
 */
public class StashRewordingService implements CommitActionProvider {
    static final Logger log = LoggerFactory.getLogger("norterex.ai.stashReworder");

    static final String AI_SUFFIX = "@ai";

    @NotNull
    private final RefreshQueue taskQueue;
    @NotNull
    final ExecutionContext context;
    // the stashes already reported, so a new selection doesn't report them again
    private final Set<String> reported = ConcurrentHashMap.newKeySet();

    /** Creates a reworder, registers it with {@code context} and returns it. */
    public static StashRewordingService attach(@NotNull ExecutionContext context) {
        StashRewordingService reworder = new StashRewordingService(context);
        context.register(reworder);
        return reworder;
    }

    private StashRewordingService(@NotNull ExecutionContext context) {
        this.context = context;
        taskQueue = new RefreshQueue(context.getDispatcher());
    }

    @Override
    public void initiate(@Nullable RevealTarget newState) {
        Cleanup.assertEdt();
        if (newState == null || !isEnabled()) {
            log.debug("Initiate: state == null || !enabled");
            return;
        }
        if (taskQueue.isBusy()) {
            return;
        }
        ConversationRef cd = newState.getRepository();
        taskQueue.submit(new QueuedTask() {
            @Override
            public String getName() {
                return "Rewording stashes";
            }

            @Override
            public void run(@NotNull CancelToken token) {
                rewordStashes(cd, token);
            }
        });
    }

    final boolean isEnabled() {
        AiSettings settings = this.context.getAiSettings();
        return !settings.isDisabled() && settings.isStashRewording();
    }

    /** Finds the stashes whose subject ends with "@ai" and reports that no AI service can reword them. */
    private void rewordStashes(@NotNull ConversationRef cd, @NotNull CancelToken token) {
        List<String> pending = new ArrayList<>();
        try (Repository7 repo = this.context.openRepository(cd)) {
            String list = repo.run(CommandOutput.NULL, token, "stash", "list", "--format=%H%x09%s");
            for (String line : list.lines().toList()) {
                int tab = line.indexOf('\t');
                if (tab < 0) {
                    continue;
                }
                String commitId = line.substring(0, tab);
                String subject = line.substring(tab + 1).strip();
                if (subject.endsWith(AI_SUFFIX) && reported.add(commitId)) {
                    pending.add(subject);
                }
            }
        } catch (RepositoryException e) {
            log.warn("Initiate: can't read the stashes", e);
            return;
        }
        if (pending.isEmpty()) {
            return;
        }
        log.info("Initiate: " + pending.size() + " stashes ask for rewording; no AI service");
        this.context.reportFailure(DisplayHelper.format("Can't reword " + pending.size() + " stashes ending with \"" + AI_SUFFIX
                + "\" (" + String.join(", ", pending) + "): rewording stashes needs an AI service with an API key, and none is set up."), this);
    }
}
