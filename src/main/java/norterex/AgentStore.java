/*
 * Reads stored Agent conversations from disk in two ways: as a summary of every conversation
 * directory under the store root, and as one conversation's transcript built from its most recent
 * runs. listOverviews walks the root's subdirectories, parses each name as a UUID and loads the
 * agent record, or falls back to the conversation record's agent. loadConversation opens one
 * conversation's sub-store and passes its record to buildConversation. buildConversation picks the
 * last runs through lastRuns, loads each run's lines through a RunLoader and feeds them to a
 * TranscriptBuilder. A conversation that fails to load is logged and left out of the listing,
 * which goes on with the rest.
 */
package norterex;

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentStore {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.agent.store");

    /**
     * Returns an empty list when no path is given or the resolved root is not a directory.
     * Cancellation is checked once before the root is resolved and again for each directory entry.
     */
    public static @NotNull List<AgentOverview> listOverviews(
            @Nullable Path storagePathValue,
            @NotNull AgentLookup agentLookup,
            @NotNull CancelToken isCancelledFn
    ) {
        CancelChecks.checkCanceled(isCancelledFn);
        Path logsDir = resolveStorePath(storagePathValue);
        // The null check must come first, because logsDir is null whenever storagePathValue is,
        // and the && keeps Files.isDirectory from seeing it.
        if (storagePathValue != null && Files.isDirectory(logsDir)) {
            List<AgentOverview> overviews = new ArrayList<>();

            try {
                // The store root is opened once, and each conversation's sub-store is derived from
                // it below.
                AgentFileSystem agentRoot = AgentPaths.openAgentStore(storagePathValue);

                try (DirectoryStream<Path> stream = Files.newDirectoryStream(logsDir)) {
                    Iterator<Path> iterator = stream.iterator();

                    while (iterator.hasNext()) {
                        Path convDir = iterator.next();
                        CancelChecks.checkCanceled(isCancelledFn);
                        // Only directories count, and prompt, pending and deleting paths are
                        // excluded, so their contents never appear as conversations.
                        if (Files.isDirectory(convDir) && !AgentPaths.isPromptOrPendingPath(convDir) && !AgentPaths.isDeletingPath(convDir)) {
                            String conversationId;
                            try {
                                // Parsing and re-printing the name gives the canonical UUID text,
                                // which is the id used to build the sub-path.
                                conversationId = UuidCodec.parseUuid(convDir.getFileName().toString()).toString();
                            } catch (RuntimeException e) {
                                LOG.debug("Ignoring invalid Agent conversation storage directory: " + convDir, e);
                                // A name that is not a UUID is skipped; the helper acts only on
                                // the name "_pending".
                                cleanUpLegacyPending(convDir, storagePathValue);
                                continue;
                            }

                            try {
                                AgentFileSystem fs = agentRoot.subRoot(AgentPaths.agentSubPath(conversationId));
                                // The agent record is preferred; the conversation record's agent
                                // is used only when no agent record loads.
                                AgentRecord agent = ConversationStore.loadAgent(fs, agentLookup);
                                if (agent != null) {
                                    overviews.add(toOverview(agent));
                                } else {
                                    ConversationRecord conversation = ConversationStore.loadConversation(fs, agentLookup);
                                    if (conversation != null) {
                                        overviews.add(toOverview(conversation.agent()));
                                    }
                                }
                            } catch (IOException e) {
                                // An IOException here drops just this conversation, and the loop
                                // moves on to the next directory.
                                LOG.debug("Failed to load Agent overview for " + convDir + ": " + e);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // If opening the store or reading the directory fails, the overviews gathered
                // before the failure are still returned.
                LOG.debug("Failed to enumerate Agent event logs below " + logsDir, e);
            }

            return List.copyOf(overviews);
        } else {
            return List.of();
        }
    }

    /**
     * Returns null when no root is given or no conversation record is stored. The loader lambda
     * captures fs, so every run's events are read from this conversation's sub-store, and isLast
     * decides between a full load and a page. IOExceptions from reading, or from a record without
     * runs, reach the caller.
     */
    public static @Nullable Conversation loadConversation(
            @Nullable Path root,
            @NotNull String conversationId,
            @NotNull AgentLookup agentLookup,
            @NotNull EventMapper eventMapper,
            int maxRecentRuns
    ) throws IOException {
        if (root == null) {
            return null;
        } else {
            Path convDir = AgentPaths.resolveSubPath(root, conversationId);
            AgentFileSystem fs = AgentPaths.openSubStore(root, conversationId);
            ConversationRecord record = ConversationStore.loadConversation(fs, agentLookup);
            return record != null
                    ? buildConversation(conversationId, convDir, record, maxRecentRuns, (run, isLast) -> loadRunPage(fs, run, eventMapper, isLast), eventMapper)
                    : null;
        }
    }

    /**
     * Deletes the three known files of a "_pending" directory under
     * AgentStorageLock.deleteExclusive. Failures are logged at debug level and never thrown.
     */
    private static void cleanUpLegacyPending(@NotNull Path convDir, @NotNull Path root) {
        if (!convDir.getFileName().toString().equals("_pending")) {
            return;
        }

        try {
            AgentFileSystem agentRoot = AgentPaths.openAgentStore(root);
            AgentFileSystem pendingFs = agentRoot.subRoot(RelativePath.of("_pending"));

            try {
                AgentStorageLock.deleteExclusive(pendingFs, (lock) -> {
                    pendingFs.delete(RelativePath.of("prompt.json"));
                    pendingFs.delete(RelativePath.of("_CREATED"));
                    pendingFs.delete(RelativePath.of("_VERSION"));
                }, null);
            } catch (DirectoryNotEmptyException e) {
                // other files remain, so the directory is kept
            }
        } catch (IOException e) {
            LOG.debug("Failed to clean up legacy Agent pending directory: " + convDir, e);
        }
    }

    /**
     * Example: with 5 stored runs and maxRecentRuns 3, runs 3 to 5 are loaded, omittedRunCount is
     * 2 and the transcript is marked as omitting runs. The conversation's header fields come from
     * the last selected run, and its title comes from the agent record.
     */
    private static @NotNull Conversation buildConversation(
            @NotNull String conversationId,
            @NotNull Path convDir,
            @NotNull ConversationRecord conversation,
            int maxRecentRuns,
            @NotNull RunLoader loadEvents,
            @NotNull EventMapper eventMapper
    ) throws IOException {
        long startNs = AgentStats.startTimer();
        List<RunRecord> lastRuns = lastRuns(conversation.runs(), maxRecentRuns);
        int omittedRunCount = conversation.runs().size() - lastRuns.size();
        // lastRuns keeps at least one run, so this list is empty only when the record holds no
        // runs at all.
        if (lastRuns.isEmpty()) {
            throw new IOException("Missing runs in Agent conversation");
        } else {
            RunRecord currentRun = lastRuns.getLast();
            TranscriptBuilder transcript = new TranscriptBuilder(conversationId, TranscriptOptions.DEFAULT);
            if (omittedRunCount > 0) {
                transcript.markOmittedRuns();
            }

            int loadedLineCount = 0;

            for (int index = 0; index < lastRuns.size(); index++) {
                RunRecord run = lastRuns.get(index);
                // isLast goes both to the snapshot and to the loader, which reads the final run in
                // full and earlier runs as a page that may be truncated.
                boolean isLast = index == lastRuns.size() - 1;
                transcript.addRun(toRunSnapshot(run, convDir, eventMapper), isLast);
                RunEvents page = loadEvents.load(run, isLast);
                List<OutputLine> events = page.lines();
                // Truncation is flagged per run id, so the transcript can mark which earlier runs
                // are incomplete.
                if (page.truncated()) {
                    transcript.markTruncated(run.runId());
                }

                // The running line count is used only in the timing log below.
                loadedLineCount += events.size();

                for (OutputLine line : events) {
                    transcript.addLine(run.runId(), line);
                }
            }

            Transcript outputTranscript = transcript.build();
            Conversation result = new Conversation(
                    conversationId,
                    currentRun.runId(),
                    currentRun.prompt(),
                    conversation.agent().title(),
                    currentRun.model(),
                    currentRun.reasoningEffort(),
                    currentRun.startedAt(),
                    currentRun.workingDirectory(),
                    currentRun.agentType(),
                    currentRun.sandboxMode(),
                    currentRun.finishedAt(),
                    currentRun.approvalPolicy(),
                    currentRun.sessionId(),
                    currentRun.threadId(),
                    currentRun.status(),
                    currentRun.exitCode(),
                    currentRun.errorMessage(),
                    outputTranscript
            );
            AgentStats.logDuration(
                    startNs,
                    "store-reader.load-latest",
                    "conversationId=" + conversationId + " selectedRuns=" + String.valueOf(lastRuns.size()) + " loadedLines=" + loadedLineCount
            );
            return result;
        }
    }

    /**
     * The run's start time and working directory go into both the RunMeta and the snapshot. The
     * event mapper is chosen by the run's agent type, and the final flag is always true.
     */
    private static @NotNull RunSnapshot toRunSnapshot(@NotNull RunRecord run, @Nullable Path convDir, @NotNull EventMapper eventMapper) {
        return new RunSnapshot(
                run.runId(),
                new RunMeta(
                        run.prompt(),
                        run.model(),
                        run.startedAt(),
                        run.workingDirectory(),
                        run.attachments(),
                        run.reasoningEffort()
                ),
                run.startedAt(),
                convDir,
                run.workingDirectory(),
                run.agentType(),
                run.finishedAt(),
                run.status(),
                run.exitCode(),
                run.errorMessage(),
                eventMapper.map(run.agentType()),
                true
        );
    }

    /**
     * Reads every stored line of the run and sorts it with eventOrder; eventMapper takes no part
     * in the result.
     */
    private static @NotNull List<OutputLine> loadRunEvents(@NotNull AgentFileSystem runFs, @NotNull RunRecord run, @NotNull EventMapper eventMapper) throws IOException {
        return ConversationStore.loadRunLines(runFs, run)
                .stream()
                .sorted(eventOrder())
                .toList();
    }

    /**
     * The current run is read in full and never marked truncated. Earlier runs come from
     * ConversationStore.loadRunPage, whose truncated flag is passed through. Both kinds are sorted
     * the same way.
     */
    private static @NotNull RunEvents loadRunPage(@NotNull AgentFileSystem runFs, @NotNull RunRecord run, @NotNull EventMapper eventMapper, boolean isCurrentRun) throws IOException {
        if (isCurrentRun) {
            return new RunEvents(loadRunEvents(runFs, run, eventMapper), false);
        } else {
            RunPage page = ConversationStore.loadRunPage(runFs, run);
            List<OutputLine> events = page.lines().stream().sorted(eventOrder()).toList();
            return new RunEvents(events, page.truncated());
        }
    }

    private static @NotNull List<RunRecord> lastRuns(@NotNull List<RunRecord> runs, int maxRecentRuns) {
        // A zero or negative limit is treated as 1, so the latest run is always kept. Example:
        // with 2 runs and a limit of 5, Math.max(0, -3) gives 0, so both runs are returned. The
        // result is a subList view of the record's list.
        int boundedLimit = maxRecentRuns > 0 ? maxRecentRuns : 1;
        return runs.subList(Math.max(0, runs.size() - boundedLimit), runs.size());
    }

    private static @NotNull Comparator<OutputLine> eventOrder() {
        // Sequence decides the order, and timestamp only breaks ties between equal sequence
        // numbers.
        return Comparator.comparingLong(OutputLine::sequence).thenComparingLong(OutputLine::timestamp);
    }

    private static @Nullable Path resolveStorePath(@Nullable Path storagePathValue) {
        // A null path stays null, and listOverviews guards against that before using the result.
        return storagePathValue != null ? AgentPaths.resolveAgentRoot(storagePathValue) : null;
    }

    /**
     * The running flag is derived from the status, true only for RUNNING.
     */
    private static @NotNull AgentOverview toOverview(@NotNull AgentRecord agent) {
        return new AgentOverview(
                agent.conversationId(),
                agent.repositoryPath(),
                agent.title(),
                agent.createdAt(),
                agent.updatedAt(),
                agent.agentName(),
                agent.model(),
                agent.branch(),
                agent.lastPrompt(),
                agent.status(),
                agent.lastError(),
                agent.status() == AgentRunStatus.RUNNING
        );
    }
}
