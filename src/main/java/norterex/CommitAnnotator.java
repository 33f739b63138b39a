package norterex;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * Annotates commits with AI-written notes as the repository's AI configuration (the git config file included as
 * "norterex-ai") describes: on request for the selected commits or files, and in the background for new commits. The
 * notes come from an AI service (an LLM with the user's API key). The program has no such service and the settings
 * hold no API key, so for a repository with an AI configuration the annotator reports that it can't run; without an
 * AI configuration there is nothing to annotate and it stays silent.
 */
public class CommitAnnotator implements CommitActionProvider {

	static final Logger LOG = LoggerFactory.getLogger("norterex.ai.commitAnnotator");

	/** Lets the tab's workflow manager run the "ask-ai" notes: opening a finished one shows the AI's answer. */
	public static void install(@NotNull WorkflowManager workflowManager, @NotNull GitContext context,
			@NotNull ErrorReporter errorReporter) {
		workflowManager.registerHandler(new AskAiCommand(context, errorReporter));
	}

	public static CommitAnnotator create(@NotNull ExecutionContext context, @NotNull EditorListener progressSink) {
		CommitAnnotator it = new CommitAnnotator(context, progressSink);
		context.register(it);
		return it;
	}

	final private @NotNull RefreshQueue refreshQueue;
	final @NotNull ExecutionContext context;
	final @NotNull EditorListener progressSink;
	// repositories whose background annotation was reported as not possible
	private final Set<Path> reported = new HashSet<>();
	@Nullable private CommitId lastHead;

	private CommitAnnotator(@NotNull ExecutionContext context, @NotNull EditorListener progressSink) {
		refreshQueue = new RefreshQueue(context.getDispatcher());
		this.context = context;
		this.progressSink = progressSink;
	}

	/** Background annotation of new commits: runs when HEAD moved, for a repository with an AI configuration. */
	@Override
	public void initiate(@Nullable RevealTarget repoState) {
		Cleanup.assertEdt();
		if (repoState == null || context.getAiSettings().isDisabled()) {
			return;
		}
		CommitId newHead = repoState.getHead();
		Path repoDir = repoState.getRepository().getRepoDir();
		if (newHead == null || newHead.equals(lastHead) || reported.contains(repoDir) || refreshQueue.isBusy()) {
			return;
		}
		lastHead = newHead;
		LOG.info("Initiate: HEAD " + newHead);
		ConversationRef conversation = repoState.getRepository();
		refreshQueue.submit(new QueuedTask() {
			@Override
			public String getName() {
				return "Annotating commits";
			}

			@Override
			public void run(@NotNull CancelToken token) {
				try (Repository7 repository = context.openRepository(conversation)) {
					if (!hasAiConfig(repository, token)) {
						return;
					}
				} catch (RepositoryException e) {
					LOG.warn("Initiate: can't read the configuration", e);
					return;
				}
				context.getEdtExecutor().execute(() -> {
					if (reported.add(repoDir)) {
						context.reportFailure(cantRunMessage("Annotating new commits"), CommitAnnotator.this);
					}
				});
			}
		});
	}

	/** Annotates the selected commits. */
	public void annotate(@NotNull List<CommitEntry> commits, @NotNull RevealTarget target, @NotNull ActionContext actionContext) {
		if (commits.isEmpty()) {
			return;
		}
		String what = commits.size() == 1 ? "commit " + CommitLabels.format(commits.getFirst().getCommitId()) : commits.size() + " commits";
		annotateInBackground(target, "Annotating " + what);
	}

	/** Annotates the selected files of a commit. */
	public void annotateFiles(@NotNull CommitEntry commit, @NotNull List files, @NotNull RevealTarget target,
			@NotNull ActionContext actionContext) {
		if (files.isEmpty()) {
			return;
		}
		annotateInBackground(target, "Annotating " + files.size() + " files of commit " + CommitLabels.format(commit.getCommitId()));
	}

	// reads the repository's configuration in the tab's command runner; reports when annotations are configured
	private void annotateInBackground(@NotNull RevealTarget target, @NotNull String what) {
		if (context.getAiSettings().isDisabled() || progressSink.isDisposed()) {
			return;
		}
		ConversationRef conversation = target.getRepository();
		progressSink.execute((clientFactory, progress, cancel, errorReporter) -> {
			try (Repository7 repository = clientFactory.createClientEnvironment(conversation)) {
				if (!hasAiConfig(repository, cancel)) {
					LOG.info(what + ": no AI configuration");
					return null;
				}
			}
			return reporter -> ErrorDialogs.showWarning("sgAiCommitAnnotatorError", "Annotate Commits",
					cantRunMessage(what), null, false, reporter);
		});
	}

	/** Whether the repository's git config includes an AI configuration file (one ending with "norterex-ai"). */
	static boolean hasAiConfig(@NotNull Repository7 repository, @NotNull CancelToken token) throws RepositoryException {
		return repository.run(CommandOutput.NULL, token, "config", "--list").lines()
				.anyMatch(line -> line.startsWith("include.path=") && line.strip().endsWith("norterex-ai"));
	}

	@NotNull
	private static String cantRunMessage(@NotNull String what) {
		return DisplayHelper.format(what + " is not possible: AI commit annotation needs an AI service with an API key, and none is set up.");
	}
}
