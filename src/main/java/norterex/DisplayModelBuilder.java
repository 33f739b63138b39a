/*
 * Turns a display request for one conversation into an OutputRun, the ordered list of items shown
 * for its agent runs. collectItems walks the runs in order. For each run it emits launch
 * parameters, prompt, preparation, grouped transcript activities, a working marker while the run
 * is running, and a terminal summary once it has stopped. buildAreas then picks one anchor item,
 * which decides expansion and visibility in the progress area. Items are matched to the previous
 * model by key, so expansion state carries over between rebuilds. Every key after the first run is
 * prefixed with "promptN:" so runs cannot collide.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class DisplayModelBuilder {
    /**
     * Supplies the line limit that buildModelAfter passes on, which isVisibleInProgress compares
     * against an in-progress anchor's text.
     */
    private static final PropDescBase areaLimitProp = new AutoCollapseLineLimitProp();
    // Caps how many tool call summaries are listed before the rest are counted.
    private static final PropDescBase toolSummaryLimitProp = new CommandSummaryCountProp();
    /**
     * Recognises bash -c and bash -lc, with or without /bin/, in double-quoted, single-quoted and
     * unquoted forms, and captures the inner command. The unquoted form must not start with a
     * quote character. DOTALL lets a captured command span several lines. unwrapBashCommand
     * returns the group from the first pattern in the set's iteration order that matches.
     */
    private static final Set<Pattern> BASH_WRAPPER_PATTERNS = Set.of(
        Pattern.compile("^(?:/bin/)?bash\\s+-(?:l)?c\\s+\"(?<command>.*)\"$", Pattern.DOTALL),
        Pattern.compile("^(?:/bin/)?bash\\s+-(?:l)?c\\s+'(?<command>.*)'$", Pattern.DOTALL),
        Pattern.compile("^(?:/bin/)?bash\\s+-(?:l)?c\\s+(?<command>[^\"'].*)$", Pattern.DOTALL)
    );
    /**
     * One token is optional leading whitespace followed by pieces that are double-quoted spans,
     * single-quoted spans, or characters other than whitespace, quotes and the shell operators ; &
     * | ( ) < >. A token can mix them, as in a="b c". extractCommandName stops at the first spot
     * where no token starts, so "ls | grep x" yields only "ls".
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("\\s*((?:\"[^\"]*\"|'[^']*'|[^\\s\"';&|()<>])+)");
    /**
     * Matches a leading shell variable assignment such as FOO=1 so it can be skipped before the
     * command name.
     */
    private static final Pattern ENV_ASSIGNMENT_PATTERN = Pattern.compile("[a-zA-Z_][a-zA-Z_0-9]*=.*", Pattern.DOTALL);
    /**
     * Global git options whose value is the next token; both are skipped when looking for the
     * subcommand, so "git -C repo status" is named "git status".
     */
    private static final Set<String> GIT_OPTIONS_WITH_VALUE = Set.of(
        "-C", "-c", "--git-dir", "--work-tree", "--namespace",
        "--config-env", "--super-prefix", "--attr-source"
    );

    static @NotNull OutputRun buildModelAfter(@NotNull DisplayRequest request, @Nullable OutputRun previous) {
        return buildModelWithLimit(request, previous, areaLimitProp.value());
    }

    /**
     * A negative limit is clamped to 0, and isVisibleInProgress treats 0 as no line limit.
     */
    static @NotNull OutputRun buildModelWithLimit(
        @NotNull DisplayRequest request,
        @Nullable OutputRun previous,
        int areaLimit
    ) {
        long start = AgentStats.startTimer();
        // put overwrites, so if the previous model held a key twice, the later item's expansion
        // wins. The key set is also handed to collectItems so that groupActivities can reuse a key
        // the user already saw.
        Map<String, ExpansionState> expansions = new LinkedHashMap<>();
        if (previous != null) {
            // Expansion states of the previous model are reused for items with the same key.
            for (OutputItem item : previous.items()) {
                expansions.put(item.key(), item.expansion());
            }
        }
        // The items carry fresh expansion defaults; buildAreas replaces them with remembered
        // states where a key matches.
        List<OutputItem> items = collectItems(request, expansions.keySet());
        OutputRun outputRun = buildAreas(items, expansions, clampNonNegative(areaLimit));
        AgentStats.logDuration(
            start,
            "display-model.build",
            "conversationId=" + request.conversation().id()
                + " runs=" + request.conversation().runs().size()
                + " previousAreas=" + (previous != null ? previous.items().size() : 0)
                + " resultAreas=" + outputRun.items().size()
        );
        return outputRun;
    }

    static boolean isWorkingItem(@NotNull OutputItem item) {
        return isWorkingKey(item.key());
    }

    static boolean isSkipMarker(@NotNull OutputItem item) {
        return isSkipKey(item.key());
    }

    static boolean isSkipMarkerByKey(@NotNull OutputItem item) {
        return isSkipKey(item.key());
    }

    /**
     * Covers the run-wide "older runs hidden" notice and each run's "intermediate activity hidden"
     * notice.
     */
    static boolean isSkipKey(@NotNull String key) {
        return matchesRunKey(key, "skipped-runs") || matchesRunKey(key, "omitted-output");
    }

    static boolean isOutcome(@NotNull OutputItem item) {
        return item.selection() == ResultSelection.OUTCOME;
    }

    /**
     * Trims, drops a leading "LAUNCHER: " marker, and cuts anything longer than maxWidth to
     * maxWidth - 3 characters plus "...". The result is then exactly maxWidth long; for example
     * "abcdefghij" with width 8 becomes "abcde...". Null yields an empty string.
     */
    static @NotNull String truncateLine(@Nullable String value, int maxWidth) {
        if (value == null) {
            return "";
        }
        String result = value.trim();
        if (result.startsWith("LAUNCHER: ")) {
            result = result.substring("LAUNCHER: ".length());
        }
        if (result.length() > maxWidth) {
            result = result.substring(0, maxWidth - 3) + "...";
        }
        return result;
    }

    static @NotNull String firstLineSummary(@NotNull String value, int maxWidth) {
        // The summary is built from the first non-blank line only.
        String firstLine = value.lines()
            .filter(line -> !line.isBlank())
            .findFirst()
            .orElse("");
        // Truncating before sanitize bounds the work, and truncating again afterwards keeps the
        // width limit if sanitize changed the length. Text with no non-blank line yields "".
        return truncateLine(
            OutputModel.sanitize(truncateLine(firstLine, maxWidth)),
            maxWidth
        );
    }

    static boolean isWorkingKey(@NotNull String key) {
        return matchesRunKey(key, "working");
    }

    private static int clampNonNegative(int value) {
        return Math.max(0, value);
    }

    /**
     * Expansion remembered from the previous model wins over the computed default. Only the anchor
     * item can be marked visible in the progress area.
     */
    private static @NotNull OutputRun buildAreas(
        @NotNull List<OutputItem> items,
        @NotNull Map<String, ExpansionState> expansions,
        int areaLimit
    ) {
        if (items.isEmpty()) {
            return new OutputRun(List.of(), areaLimit);
        }
        // The anchor may be -1, in which case no item is an anchor candidate.
        int anchor = findAnchorIndex(items);
        List<OutputItem> resultItems = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            OutputItem item = items.get(i);
            boolean anchorCandidate = i == anchor;
            ExpansionState expansion = expansions.getOrDefault(item.key(), resolveExpansion(item, anchorCandidate));
            boolean visibleInProgressArea = isVisibleInProgress(item, anchorCandidate, areaLimit);
            resultItems.add(item.withExpansion(expansion, visibleInProgressArea));
        }
        return new OutputRun(resultItems, areaLimit);
    }

    /**
     * Prefers the last outcome item belonging to the final prompt. Otherwise it walks back from
     * the end past working markers, stopping at index 0. If it lands on a tool use or bash item
     * there is no anchor. For example, [prompt, tool, working] gives -1, while [prompt, output,
     * working] gives 1.
     */
    private static int findAnchorIndex(@NotNull List<OutputItem> items) {
        int outcomeIndex = findLastOutcomeIndex(items);
        if (outcomeIndex >= 0) {
            return outcomeIndex;
        }
        int anchor = items.size() - 1;
        while (anchor > 0 && isWorkingItem(items.get(anchor))) {
            anchor--;
        }
        return isToolOrBash(items.get(anchor)) ? -1 : anchor;
    }

    private static boolean isToolOrBash(@NotNull OutputItem item) {
        return item.kind() == TranscriptEntryKind.TOOL_USE || item.kind() == TranscriptEntryKind.BASH;
    }

    /**
     * A collapsed default becomes AUTO for the anchor; any other state is kept as built.
     */
    private static @NotNull ExpansionState resolveExpansion(
        @NotNull OutputItem item,
        boolean anchorCandidate
    ) {
        return item.expansion() != ExpansionState.COLLAPSED
            ? item.expansion()
            : anchorCandidate ? ExpansionState.AUTO : ExpansionState.COLLAPSED;
    }

    /**
     * A non-anchor item is never shown, and a finished anchor always is. An in-progress anchor is
     * shown only while its line count stays within the limit: with limit 5, a 7-line item is
     * hidden, while limit 0 shows it at any length.
     */
    private static boolean isVisibleInProgress(
        @NotNull OutputItem item,
        boolean anchorCandidate,
        int areaLimit
    ) {
        if (!anchorCandidate) {
            return false;
        }
        if (item.status() != TaskStatus.IN_PROGRESS) {
            return true;
        }
        return areaLimit <= 0 || item.text().lines().count() <= areaLimit;
    }

    /**
     * The skipped-runs notice, if any, comes first, and then each run's items follow in
     * conversation order.
     */
    private static @NotNull List<OutputItem> collectItems(
        @NotNull DisplayRequest request,
        @NotNull Set<String> previousKeys
    ) {
        List<OutputItem> items = new ArrayList<>();
        if (request.conversation().hasOlderRuns()) {
            items.add(buildSkippedRunsNotice());
        }

        for (ConversationRun run : request.conversation().runs()) {
            // The run key is used as a 1-based prompt index. Index 1 gets an empty prefix and
            // index 2 gets "prompt2:".
            String promptKey = promptKeyIfAfterFirst(run.key());
            items.addAll(
                buildRunItems(
                    request.conversation().id(),
                    run,
                    promptKey,
                    request.agentOps(),
                    request.branch(),
                    previousKeys
                )
            );
        }

        return items;
    }

    /**
     * Launch parameters are only considered when the run has a preparation entry. They precede the
     * prompt, and the prompt precedes the run's activities.
     */
    private static @NotNull List<OutputItem> buildRunItems(
        @NotNull String conversationId,
        @NotNull ConversationRun run,
        @NotNull String promptKey,
        @NotNull AgentSessionOperations agentOps,
        @Nullable String branch,
        @NotNull Set<String> previousKeys
    ) {
        List<OutputItem> items = new ArrayList<>();
        if (findActivity(run, EntryKind.PREPARATION) != null) {
            addLaunchParameters(items, run, promptKey, agentOps, branch);
        }
        addPromptItem(items, run, promptKey);
        items.addAll(buildRunActivities(conversationId, run, promptKey, previousKeys));
        return items;
    }

    /**
     * Only callable on a non-empty list; buildAreas returns early on empty input. Keys without a
     * valid "promptN:" prefix all map to "", so first-run items compare equal among themselves.
     */
    private static int findLastOutcomeIndex(@NotNull List<OutputItem> items) {
        String promptKey = extractPromptKey(items.getLast().key());
        for (int index = items.size() - 1; index >= 0; index--) {
            OutputItem item = items.get(index);
            if (item.selection() == ResultSelection.OUTCOME && extractPromptKey(item.key()).equals(promptKey)) {
                return index;
            }
        }
        return -1;
    }

    private static boolean matchesRunKey(@NotNull String key, @NotNull String suffix) {
        // Accepts both the unprefixed first-run key and any prompt-prefixed form, such as
        // "working" and "prompt3:working".
        return key.equals(suffix) || key.endsWith(":" + suffix);
    }

    /**
     * Returns "promptN:" only when the text before the first colon is "prompt" followed by one or
     * more digits. For example, "prompt12:tool:Read" gives "prompt12:", while "prompt:x",
     * "promptA:x" and "tool:x" all give "".
     */
    private static @NotNull String extractPromptKey(@NotNull String key) {
        int colon = key.indexOf(":");
        if (colon <= 0) {
            return "";
        }
        String prefix = key.substring(0, colon);
        if (!prefix.startsWith("prompt")) {
            return "";
        }
        String suffix = prefix.substring("prompt".length());
        if (suffix.isEmpty() || !suffix.chars().allMatch(Character::isDigit)) {
            return "";
        }
        return prefix + ":";
    }

    private static void addLaunchParameters(
        @NotNull List<OutputItem> items,
        @NotNull ConversationRun run,
        @NotNull String promptKey,
        @NotNull AgentSessionOperations agentOps,
        @Nullable String branch
    ) {
        OutputItem launchParameters = buildLaunchParameters(run, promptKey, agentOps, branch);
        if (launchParameters != null) {
            items.add(launchParameters);
        }
    }

    private static void addPromptItem(
        @NotNull List<OutputItem> items,
        @NotNull ConversationRun run,
        @NotNull String promptKey
    ) {
        OutputItem prompt = buildPrompt(run, promptKey);
        if (prompt != null) {
            items.add(prompt);
        }
    }

    /**
     * Items are appended in a fixed order: preparation, omitted notice, grouped activities,
     * working marker, terminal summary. They stay mutable builders until the end, so the
     * preparation status and outcome selection can still be set after grouping.
     */
    private static @NotNull List<OutputItem> buildRunActivities(
        @NotNull String conversationId,
        @NotNull ConversationRun run,
        @NotNull String promptKey,
        @NotNull Set<String> previousKeys
    ) {
        List<ItemBuilder> items = new ArrayList<>();
        TranscriptEntry preparation = findActivity(run, EntryKind.PREPARATION);
        ItemBuilder preparationItem = null;
        if (preparation != null) {
            preparationItem = buildPreparation(run, preparation, promptKey);
            items.add(preparationItem);
        }

        if (run.isOmittedOutput()) {
            items.add(buildOmittedNotice(promptKey));
        }

        List<TranscriptEntry> activityEntries = run.entries().stream()
            .filter(entry -> switch (entry.kind()) {
                case TOOL_CALL, ACTIVITY, STEERING, STREAM_OUTPUT, MODEL_OUTPUT, RAW_OUTPUT -> true;
                case PREPARATION, PROMPT, TERMINAL -> false;
            })
            .toList();
        items.addAll(groupActivities(activityEntries, promptKey, run, previousKeys));

        // Preparation counts as in progress only while the run is running, has produced no
        // activity yet and has not had its output omitted.
        if (preparationItem != null) {
            preparationItem.status = activityEntries.isEmpty() && !run.isOmittedOutput() && run.status().isRunning()
                ? TaskStatus.IN_PROGRESS
                : TaskStatus.COMPLETED;
        }

        if (run.status().isRunning()) {
            items.add(buildWorkingItem(promptKey, run.elapsedMillis()));
        }

        if (run.status().isNotRunning() && findActivity(run, EntryKind.TERMINAL) != null) {
            ItemBuilder outcome = buildTerminalItem(conversationId, run, promptKey);
            // The terminal item is the outcome only if grouping did not already mark a model or
            // raw output as the outcome.
            if (items.stream().noneMatch(item -> item.selection == ResultSelection.OUTCOME)) {
                outcome.selection = ResultSelection.OUTCOME;
            }
            items.add(outcome);
        }

        return items.stream()
            .map(ItemBuilder::build)
            .toList();
    }

    /**
     * Splits the entries into maximal runs of adjacent entries that isSameActivityGroup accepts.
     * The chosen outcome output never joins or absorbs a neighbour, so it always forms a group of
     * one. Each group holds at least one entry, because end starts at start + 1.
     */
    private static @NotNull List<ItemBuilder> groupActivities(
        @NotNull List<TranscriptEntry> entries,
        @NotNull String promptKey,
        @NotNull ConversationRun run,
        @NotNull Set<String> previousKeys
    ) {
        List<ItemBuilder> groups = new ArrayList<>();
        TranscriptEntry streamOutcomeOutput = findOutcomeOutput(run, entries);
        int start = 0;
        while (start < entries.size()) {
            TranscriptEntry first = entries.get(start);
            int end = start + 1;
            while (end < entries.size()
                && first != streamOutcomeOutput
                && entries.get(end) != streamOutcomeOutput
                && isSameActivityGroup(first, entries.get(end))) {
                end++;
            }

            List<TranscriptEntry> groupEntries = entries.subList(start, end);
            String defaultKey = activityKey(first, promptKey);
            // When a previous model exists, the group reuses the first member key it already had.
            // For example, stdout entries 10 and 11 grouped as "stdout:10" keep that key after
            // entry 9 joins in front, so their expansion state is preserved.
            String key = previousKeys.isEmpty()
                ? defaultKey
                : groupEntries.stream()
                    .map(entry -> activityKey(entry, promptKey))
                    .filter(previousKeys::contains)
                    .findFirst()
                    .orElse(defaultKey);
            ItemBuilder area = buildToolGroup(groupEntries, key, run.status().isRunning());
            if (first == streamOutcomeOutput) {
                area.selection = ResultSelection.OUTCOME;
            }
            groups.add(area);
            start = end;
        }

        return groups;
    }

    /**
     * For a completed run, the outcome is the last model output. For a stopped run without a
     * terminal entry, it is the last raw output. Otherwise there is none, and the terminal item
     * may become the outcome instead. A completed run with no model output and no terminal entry
     * falls through to raw output.
     */
    private static @Nullable TranscriptEntry findOutcomeOutput(
        @NotNull ConversationRun run,
        @NotNull List<TranscriptEntry> entries
    ) {
        if (run.status() == AgentRunStatus.COMPLETED) {
            // Completed runs use the last model output as result.
            TranscriptEntry finalModelOutput = entries.stream()
                .filter(entry -> entry.kind() == EntryKind.MODEL_OUTPUT)
                .reduce((left, right) -> right)
                .orElse(null);
            if (finalModelOutput != null) {
                return finalModelOutput;
            }
        }

        if (run.status().isNotRunning() && findActivity(run, EntryKind.TERMINAL) == null) {
            // Without a terminal entry, the last raw output is used as result.
            return entries.stream()
                .filter(entry -> entry.kind() == EntryKind.RAW_OUTPUT)
                .reduce((left, right) -> right)
                .orElse(null);
        }

        return null;
    }

    /**
     * Both entries must share a kind and be displayable. Tool calls join when both or neither are
     * sub-agent calls, activities join when their payload kinds match, and stream output joins
     * when the stream name matches. Model and raw output always join. The casts rely on each entry
     * kind carrying its matching payload type.
     */
    private static boolean isSameActivityGroup(
        @NotNull TranscriptEntry left,
        @NotNull TranscriptEntry right
    ) {
        if (left.kind() != right.kind() || !isDisplayable(left) || !isDisplayable(right)) {
            return false;
        }
        return switch (left.kind()) {
            case TOOL_CALL ->
                (((ToolCallPayload) left.payload()).type() == AgentType.SUB_AGENT)
                    == (((ToolCallPayload) right.payload()).type() == AgentType.SUB_AGENT);
            case ACTIVITY, STEERING -> {
                ActivityPayload leftPayload = (ActivityPayload) left.payload();
                ActivityPayload rightPayload = (ActivityPayload) right.payload();
                yield leftPayload.kind() == rightPayload.kind();
            }
            case STREAM_OUTPUT ->
                ((StreamPayload) left.payload()).stream().equals(((StreamPayload) right.payload()).stream());
            case MODEL_OUTPUT, RAW_OUTPUT -> true;
            case PREPARATION, PROMPT, TERMINAL -> false;
        };
    }

    private static boolean isDisplayable(@NotNull TranscriptEntry entry) {
        // The switch over payload types has no default, so every payload type must be handled.
        return switch (entry.payload()) {
            case ToolCallPayload toolCallPayload -> {
                // A tool call is displayable only if its preferred kind counts as tool output and
                // it is a command or plain tool. It must also not have failed, not report an
                // error, and have no exit code or exit code 0. A failing call therefore never
                // groups and stands alone.
                TranscriptEntryKind preferredKind = toolCallPayload.type() == AgentType.COMMAND
                    && unwrapBashCommand(toolCallPayload.input()) != null
                    ? TranscriptEntryKind.BASH
                    : TranscriptEntryKind.TOOL_USE;
                yield preferredKind.isToolOutput()
                    && (toolCallPayload.type() == AgentType.COMMAND || toolCallPayload.type() == AgentType.TOOL)
                    && toolCallPayload.status() != RunStatus.FAILED
                    && !toolCallPayload.isError()
                    && (toolCallPayload.exitCode() == null || toolCallPayload.exitCode() == 0);
            }
            case ActivityPayload activityPayload ->
                mapActivityKind(activityPayload.kind()).isToolOutput()
                    && activityPayload.status() != RunStatus.FAILED;
            case StreamPayload streamPayload -> {
                // Only a STREAM_OUTPUT entry on "stderr" is judged as STDERR; every other stream
                // payload is judged as OTHER.
                TranscriptEntryKind preferredKind = entry.kind() == EntryKind.STREAM_OUTPUT && "stderr".equals(streamPayload.stream())
                    ? TranscriptEntryKind.STDERR
                    : TranscriptEntryKind.OTHER;
                yield preferredKind.isToolOutput();
            }
            case AssistantPayload assistantPayload -> TranscriptEntryKind.ASSISTANT_OUTPUT.isToolOutput();
            case Empty empty -> false;
        };
    }

    /**
     * Keys are stable across rebuilds so expansion states can be matched. For example, in run 2 a
     * tool named Read gives "prompt2:tool:Read". A reasoning activity with blank text and entry id
     * 42 in run 1 gives "reasoning:42". Assistant keys embed the full text. An Empty payload has
     * no key and throws.
     */
    private static @NotNull String activityKey(@NotNull TranscriptEntry entry, @NotNull String promptKey) {
        return switch (entry.payload()) {
            case AssistantPayload assistantPayload ->
                prefixKey(promptKey, "assistant:" + assistantPayload.text());
            case ToolCallPayload toolCallPayload ->
                prefixKey(promptKey, "tool:" + toolCallPayload.name());
            case ActivityPayload activityPayload ->
                prefixKey(
                    promptKey,
                    activityPayload.kind().name().toLowerCase(Locale.ROOT) + ":"
                        + (activityPayload.text().isBlank() ? entry.id() : activityPayload.text())
                );
            case StreamPayload streamPayload ->
                entry.kind() == EntryKind.RAW_OUTPUT
                    ? prefixKey(promptKey, "raw-output:" + entry.id())
                    : streamKey(entry.id(), streamPayload.stream(), promptKey);
            case Empty empty ->
                throw new BootstrapException();
        };
    }

    /**
     * The group's kind is taken from its first entry, and groupActivities guarantees a non-empty
     * list. Tool call groups are flagged when any member's output was truncated.
     */
    private static @NotNull ItemBuilder buildToolGroup(
        @NotNull List<TranscriptEntry> entries,
        @NotNull String key,
        boolean conversationRunning
    ) {
        TranscriptEntry first = entries.getFirst();
        return switch (first.kind()) {
            case TOOL_CALL -> {
                List<ToolCall> calls = entries.stream()
                    .map(DisplayModelBuilder::toToolCallRecord)
                    .toList();
                yield buildSimpleItem(
                    key,
                    calls,
                    entries.stream().anyMatch(TranscriptEntry::isTruncated)
                );
            }
            case ACTIVITY, STEERING -> {
                ActivityPayload firstPayload = (ActivityPayload) first.payload();
                ActivityPayload lastPayload = (ActivityPayload) entries.getLast().payload();
                ItemBuilder item = new ItemBuilder(
                    key,
                    mapActivityKind(firstPayload.kind()),
                    lastPayload.title(),
                    mapStatus(lastPayload.status())
                );
                // File change lines are keyed by the text after the first space, or the whole line
                // if it has none. Removing before putting moves a target to the end, so the latest
                // line per target wins. For example, "M a.txt", "A b.txt", "D a.txt" yield "A
                // b.txt" then "D a.txt".
                if (firstPayload.kind() == ItemKind.FILE_CHANGE) {
                    LinkedHashMap<String, String> entriesByTarget = new LinkedHashMap<>();
                    for (TranscriptEntry entry : entries) {
                        for (String line : renderOutput(entry).stripTrailing().lines().toList()) {
                            String target = line.substring(line.indexOf(' ') + 1);
                            entriesByTarget.remove(target);
                            entriesByTarget.put(target, line);
                        }
                    }
                    // The plural title is used only when more than one distinct target remains.
                    item.title = entriesByTarget.size() > 1 ? "File Changes" : firstPayload.title();
                    item.setBody(String.join("\n", entriesByTarget.values()));
                } else {
                    if (firstPayload.kind() == ItemKind.IMAGE_VIEW && entries.size() > 1) {
                        item.title = "Image Views";
                    }
                    item.setBody(joinOutputs(entries));
                }
                yield item;
            }
            // Adjacent entries of the same stream are merged into one item.
            case STREAM_OUTPUT -> {
                StreamPayload streamPayload = (StreamPayload) first.payload();
                boolean stderr = "stderr".equals(streamPayload.stream());
                String title = stderr ? "Standard Error" : "Standard Output";
                ItemBuilder item = buildSimpleItem(
                    key,
                    stderr ? TranscriptEntryKind.STDERR : TranscriptEntryKind.OTHER,
                    title,
                    renderOutput(first),
                    stderr && !conversationRunning ? ExpansionState.COLLAPSED : ExpansionState.EXPANDED
                );
                for (int i = 1; i < entries.size(); i++) {
                    item.addLine(renderOutput(entries.get(i)));
                }
                yield item;
            }
            case MODEL_OUTPUT -> {
                ItemBuilder item = new ItemBuilder(
                    key,
                    TranscriptEntryKind.ASSISTANT_OUTPUT,
                    "Output",
                    TaskStatus.COMPLETED
                );
                item.setBody(joinOutputs(entries));
                yield item;
            }
            // Raw output always starts collapsed, and later entries are appended line by line
            // after the first.
            case RAW_OUTPUT -> {
                ItemBuilder item = buildSimpleItem(
                    key,
                    TranscriptEntryKind.OTHER,
                    "Raw Output",
                    renderOutput(first),
                    ExpansionState.COLLAPSED
                );
                for (int i = 1; i < entries.size(); i++) {
                    item.addLine(renderOutput(entries.get(i)));
                }
                yield item;
            }
            case PREPARATION, PROMPT, TERMINAL ->
                throw new BootstrapException();
        };
    }

    /**
     * Each rendered entry loses its trailing whitespace before entries are separated by one blank
     * line.
     */
    private static @NotNull String joinOutputs(@NotNull List<TranscriptEntry> entries) {
        return String.join(
            "\n\n",
            entries.stream()
                .map(DisplayModelBuilder::renderOutput)
                .map(String::stripTrailing)
                .toList()
        );
    }

    /**
     * The COMPLETED status here is provisional; buildRunActivities overwrites it once it knows
     * whether any activity followed. The hidden-output markers are placed before or after the
     * lines depending on which side was cut.
     */
    private static @NotNull ItemBuilder buildPreparation(
        @NotNull ConversationRun run,
        @NotNull TranscriptEntry preparation,
        @NotNull String promptKey
    ) {
        ItemBuilder item = new ItemBuilder(
            prefixKey(promptKey, "launcher"),
            TranscriptEntryKind.LAUNCHER,
            "Preparation",
            TaskStatus.COMPLETED
        );
        item.addLine("Repository: " + run.workingTree());
        item.addLine("$ " + CanonicalPaths.toDisplayString(run.workingDirectory()));
        if (preparation.order() == RelativeOrder.EARLIER) {
            item.addLine("Earlier preparation output hidden");
        }
        for (OutputLine line : preparation.outputs()) {
            item.addLine(line.text());
        }
        if (preparation.order() == RelativeOrder.LATER) {
            item.addLine("Further preparation output hidden");
        }
        return item;
    }

    private static @NotNull ItemBuilder buildWorkingItem(@NotNull String promptKey, long elapsedMillis) {
        ItemBuilder item = new ItemBuilder(
            prefixKey(promptKey, "working"),
            TranscriptEntryKind.OTHER,
            "Working",
            TaskStatus.IN_PROGRESS
        );
        item.durationMs = elapsedMillis;
        return item;
    }

    /**
     * This is the only key built without a prompt prefix, since it describes the whole
     * conversation rather than one run.
     */
    private static @NotNull OutputItem buildSkippedRunsNotice() {
        return new OutputItem(
                    "skipped-runs",
                    TranscriptEntryKind.OTHER,
                    "Older runs hidden",
                    "",
                    TaskStatus.COMPLETED,
                    ExpansionState.COLLAPSED, false);
    }

    private static @NotNull ItemBuilder buildOmittedNotice(@NotNull String promptKey) {
        ItemBuilder item = new ItemBuilder(
            prefixKey(promptKey, "omitted-output"),
            TranscriptEntryKind.OTHER,
            "Intermediate activity hidden",
            TaskStatus.COMPLETED
        );
        return item;
    }

    /**
     * Model and effort each prefer the setting for the run's working directory and fall back to
     * the run-wide default. With no model, effort, local session area or branch, nothing is shown.
     * When either model or effort is known, both lines are printed and the missing one reads
     * "default".
     */
    private static @Nullable OutputItem buildLaunchParameters(
        @NotNull ConversationRun run,
        @NotNull String promptKey,
        @NotNull AgentSessionOperations agentOps,
        @Nullable String branch
    ) {
        String model = firstNonBlank(
            run.launchConfig().modelFor(run.workingDirectory()),
            run.launchConfig().defaultModel()
        );
        String effort = firstNonBlank(
            run.launchConfig().effortFor(run.workingDirectory()),
            run.launchConfig().defaultEffort()
        );
        if (model == null
            && effort == null
            && run.localSessionArea() == null
            && branch == null) {
            return null;
        }
        ItemBuilder item = new ItemBuilder(
            prefixKey(promptKey, "launch-parameters"),
            TranscriptEntryKind.LAUNCH_PARAMETERS,
            "Launch Parameters",
            TaskStatus.COMPLETED
        );
        if (model != null || effort != null) {
            item.addLine("Model: " + defaultIfBlank(model));
            // The effort line is labelled with the description agentOps gives for the run's agent.
            item.addLine(agentOps.getDescription(run.agent()) + ": " + defaultIfBlank(effort));
        }
        if (branch != null) {
            item.addLine("Branch: " + branch);
        }
        item.addLine("Working Tree: " + run.workingTree());
        if (run.localSessionArea() != null) {
            item.addLine("Local Session Area: " + run.localSessionArea());
        }
        item.addLine("$ " + CanonicalPaths.toDisplayString(run.workingDirectory()));
        return item.build();
    }

    /**
     * Uses the run's first PROMPT entry and yields no item when there is none or it has no output
     * lines.
     */
    private static @Nullable OutputItem buildPrompt(
        @NotNull ConversationRun run,
        @NotNull String promptKey
    ) {
        TranscriptEntry prompt = findActivity(run, EntryKind.PROMPT);
        if (prompt == null || prompt.outputs().isEmpty()) {
            return null;
        }
        ItemBuilder item = new ItemBuilder(
            prefixKey(promptKey, "prompt"),
            TranscriptEntryKind.PROMPT,
            "Prompt",
            TaskStatus.COMPLETED
        );
        item.setBody(renderOutput(prompt));
        return item.build();
    }

    /**
     * Scans the unfiltered entries in order and returns the first match, or null when the run has
     * none.
     */
    private static @Nullable TranscriptEntry findActivity(
        @NotNull ConversationRun run,
        @NotNull EntryKind kind
    ) {
        // Search for an activity of the requested kind.
        for (TranscriptEntry entry : run.entries()) {
            if (entry.kind() == kind) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The output is rendered with renderOutput, so it includes any hidden-output markers.
     */
    private static @NotNull ToolCall toToolCallRecord(@NotNull TranscriptEntry activity) {
        ToolCallPayload payload = (ToolCallPayload) activity.payload();
        return new ToolCall(
            payload.name(),
            payload.type(),
            payload.description(),
            payload.input(),
            renderOutput(activity),
            payload.exitCode(),
            payload.status(),
            payload.isError()
        );
    }

    /**
     * A marker is added on the side where output was cut. For example, LATER with the line "a"
     * gives "a\nFurther output hidden". With no lines, the marker appears alone.
     */
    private static @NotNull String renderOutput(@NotNull TranscriptEntry entry) {
        String body = LineText.joinLines(entry.outputs().stream().map(OutputLine::text).toList());
        return switch (entry.order()) {
            case NONE -> body;
            case EARLIER -> "Older output hidden" + (body.isEmpty() ? "" : "\n" + body);
            case LATER -> (body.isEmpty() ? "" : body + "\n") + "Further output hidden";
        };
    }

    /**
     * The group's status follows its last call, the subtitle is the combined summary label, and
     * the body lists every call in order.
     */
    private static @NotNull ItemBuilder buildSimpleItem(
        @NotNull String key,
        @NotNull Collection<ToolCall> group,
        boolean earlierHidden
    ) {
        CallSummary summary = summarizeToolCalls(group);
        ItemBuilder item = new ItemBuilder(
            key,
            summary.kind(),
            summary.title(),
            collectionStatus(group)
        );
        item.subtitle = summary.summary();
        item.setBody(renderToolCalls(group, earlierHidden));
        return item;
    }

    /**
     * Expects a non-empty collection. Groups from groupActivities always hold at least one call.
     */
    private static @NotNull ToolCall lastCall(@NotNull Collection<ToolCall> calls) {
        ToolCall last = null;
        for (ToolCall call : calls) {
            last = call;
        }
        return Check.notNull(last);
    }

    /**
     * A single call keeps its own summary. Otherwise the newest calls, up to the configured limit,
     * are labelled newest first and the rest are counted. For example, five commands with limit 3
     * label calls 5, 4 and 3 and add ", ... 2 more commands".
     */
    private static @NotNull CallSummary summarizeToolCalls(@NotNull Collection<ToolCall> calls) {
        if (calls.size() == 1) {
            return summarizeCall(calls.iterator().next());
        }
        List<CallSummary> summaries = calls.stream()
            .map(DisplayModelBuilder::summarizeCall)
            .toList();
        boolean allBash = summaries.stream()
            .allMatch(summary -> summary.kind() == TranscriptEntryKind.BASH);
        // The unit depends on call type, not on summary kind. A command without a bash wrapper
        // still counts as a command even though it makes the group a tool use group.
        boolean allCommands = calls.stream().allMatch(call -> call.type() == AgentType.COMMAND);
        int maxDetails = Math.min(toolSummaryLimitProp.value(), summaries.size());
        List<String> details = new ArrayList<>(maxDetails);
        for (int i = summaries.size() - 1; i >= summaries.size() - maxDetails; i--) {
            details.add(summaries.get(i).summary());
        }
        // Despite its name, this holds the number of calls that were not labelled.
        int summary = summaries.size() - maxDetails;
        String unit = allCommands ? "command" : "tool use";
        String label = formatGitCommands(details) + (summary > 0 ? ", ... " + summary + " more " + unit + (summary == 1 ? "" : "s") : "");
        return new CallSummary(
            allBash ? TranscriptEntryKind.BASH : TranscriptEntryKind.TOOL_USE,
            allBash ? "Bash:" : "Tool Uses",
            label,
            ""
        );
    }

    /**
     * Sub-agent calls are labelled by their input. Bash-wrapped commands are named from the
     * unwrapped command, falling back to "bash" when no name is found, and keep that command as
     * raw text. Other calls are named from extractCommandName applied to their input or
     * description.
     */
    private static @NotNull CallSummary summarizeCall(@NotNull ToolCall call) {
        if (call.type() == AgentType.SUB_AGENT) {
            return new CallSummary(
                TranscriptEntryKind.TOOL_USE,
                "Sub-agent",
                normalizeText(call.input()).stripTrailing(),
                call.input()
            );
        }
        if (call.type() == AgentType.COMMAND) {
            String command = unwrapBashCommand(call.input());
            if (command != null) {
                String name = extractCommandName(command);
                return new CallSummary(
                    TranscriptEntryKind.BASH,
                    "Bash:",
                    name.isBlank() ? "bash" : name,
                    command
                );
            }
        }
        String raw = call.input();
        // Tools and calls without input are labelled by their description.
        String label = call.type() == AgentType.TOOL || raw.isBlank() ? call.description() : raw;
        return new CallSummary(
            TranscriptEntryKind.TOOL_USE,
            "Tool Use:",
            extractCommandName(label),
            raw
        );
    }

    /**
     * Tokenizes until the first shell operator and strips quotes from each token. It then skips
     * leading variable assignments and keeps only the file name of the command, cut after the last
     * slash or backslash. For example, "FOO=1 /usr/bin/git -C repo commit -m x" gives "git
     * commit". A line made only of assignments gives "".
     */
    private static @NotNull String extractCommandName(@NotNull String commandLine) {
        List<String> parts = new ArrayList<>();
        Matcher matcher = TOKEN_PATTERN.matcher(normalizeText(commandLine).strip());
        int offset = 0;
        while (matcher.find(offset) && matcher.start() == offset) {
            parts.add(matcher.group(1).replace("\"", "").replace("'", ""));
            offset = matcher.end();
        }
        int index = 0;
        while (index < parts.size() && ENV_ASSIGNMENT_PATTERN.matcher(parts.get(index)).matches()) {
            index++;
        }
        if (index == parts.size()) {
            return "";
        }
        String name = parts.get(index++);
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        name = name.substring(slash + 1);
        if (name.equals("git") || name.equalsIgnoreCase("git.exe")) {
            // Options are skipped, along with the following token for options in
            // GIT_OPTIONS_WITH_VALUE. The first non-option token is the subcommand, and plain
            // "git" is returned when none follows.
            while (index < parts.size()) {
                String option = parts.get(index++);
                if (GIT_OPTIONS_WITH_VALUE.contains(option)) {
                    index++;
                } else if (!option.startsWith("-")) {
                    return "git " + option;
                }
            }
            return "git";
        }
        return name;
    }

    /**
     * Consecutive "git X" labels fold into one "git(...)" entry, and then the whole list is joined
     * with repeat counts. For example, ["git status", "git status", "git diff", "ls"] becomes
     * "git(status×2, diff), ls". A lone git label stays as "git status".
     */
    private static @NotNull String formatGitCommands(@NotNull List<String> commands) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < commands.size(); i++) {
            String command = commands.get(i);
            if (!command.startsWith("git ")) {
                result.add(command);
                continue;
            }
            List<String> gitCommands = new ArrayList<>();
            gitCommands.add(command.substring("git ".length()));
            while (i + 1 < commands.size() && commands.get(i + 1).startsWith("git ")) {
                i++;
                gitCommands.add(commands.get(i).substring("git ".length()));
            }
            result.add(gitCommands.size() > 1 ? "git(" + joinWithCounts(gitCommands) + ")" : command);
        }
        return joinWithCounts(result);
    }

    // Consecutive duplicate labels are squashed into "name×N".
    private static @NotNull String joinWithCounts(@NotNull List<String> commands) {
        StringJoiner joiner = new StringJoiner(", ");
        for (int i = 0; i < commands.size(); i++) {
            String command = commands.get(i);
            int count = 1;
            // Only adjacent repeats are merged: ["ls", "ls", "cat"] gives "ls×2, cat", while
            // ["ls", "cat", "ls"] keeps all three.
            while (i + 1 < commands.size() && commands.get(i + 1).equals(command)) {
                i++;
                count++;
            }
            joiner.add(command + (count > 1 ? "×" + count : ""));
        }
        return joiner.toString();
    }

    /**
     * Returns the inner command of a bash -c form, or null when the input is not wrapped that way.
     */
    private static @Nullable String unwrapBashCommand(@NotNull String command) {
        for (Pattern wrapper : BASH_WRAPPER_PATTERNS) {
            Matcher matcher = wrapper.matcher(command);
            if (matcher.matches()) {
                return matcher.group("command");
            }
        }
        return null;
    }

    /**
     * The body starts with the command line formatted for the call type, followed by its output if
     * any. An error note follows when the tool reported one, and the exit code follows when it is
     * nonzero.
     */
    private static @NotNull String formatCallBody(@NotNull ToolCall call, @NotNull CallSummary summary) {
        StringBuilder body = new StringBuilder();
        body.append(normalizeText(formatCommandLabel(call.type(), summary.raw())));
        String output = normalizeText(call.output()).stripTrailing();
        if (!output.isEmpty()) {
            body.append("\n");
            body.append(output);
        }
        if (call.isError()) {
            body.append("\n");
            body.append("Tool reported an error.");
        }
        if (call.exitCode() != null && call.exitCode() != 0) {
            body.append("\n");
            body.append("Exit code: ").append(call.exitCode());
        }
        return body.toString();
    }

    /**
     * The hidden-calls marker comes first when earlier calls were cut, and calls are separated by
     * blank lines. summarizeCall is rerun per call to obtain its raw command text.
     */
    private static @NotNull String renderToolCalls(
        @NotNull Collection<ToolCall> calls,
        boolean earlierHidden
    ) {
        StringBuilder body = new StringBuilder();
        if (earlierHidden) {
            body.append("Earlier tool calls hidden");
        }
        for (ToolCall call : calls) {
            if (!body.isEmpty()) {
                body.append("\n\n");
            }
            body.append(formatCallBody(call, summarizeCall(call)));
        }
        return body.toString();
    }

    /**
     * First-run keys get an empty prefix, so the suffix stands alone.
     */
    private static @NotNull String prefixKey(@NotNull String promptKey, @NotNull String suffix) {
        return promptKey + suffix;
    }

    private static @NotNull String streamKey(
        long entryId,
        @NotNull String stream,
        @NotNull String promptKey
    ) {
        return prefixKey(promptKey, ("stderr".equals(stream) ? "stderr:" : "stdout:") + entryId);
    }

    /**
     * Steering activities are shown as prompts. Context compaction, other and generic activities
     * all share the OTHER kind.
     */
    private static @NotNull TranscriptEntryKind mapActivityKind(@NotNull ItemKind kind) {
        return switch (kind) {
            case STEERING -> TranscriptEntryKind.PROMPT;
            case REASONING -> TranscriptEntryKind.REASONING;
            case PLAN_UPDATE -> TranscriptEntryKind.PLAN_UPDATE;
            case WEB_SEARCH -> TranscriptEntryKind.WEB_SEARCH;
            case MCP_TOOL -> TranscriptEntryKind.MCP_TOOL;
            case FILE_CHANGE -> TranscriptEntryKind.FILE_CHANGE;
            case IMAGE_VIEW -> TranscriptEntryKind.IMAGE_VIEW;
            case CONTEXT_COMPACTION, OTHER, ACTIVITY -> TranscriptEntryKind.OTHER;
        };
    }

    private static @NotNull TaskStatus mapStatus(@NotNull RunStatus status) {
        return switch (status) {
            case IN_PROGRESS -> TaskStatus.IN_PROGRESS;
            case COMPLETED -> TaskStatus.COMPLETED;
            case FAILED -> TaskStatus.FAILED;
        };
    }

    private static @NotNull TaskStatus collectionStatus(@NotNull Collection<ToolCall> calls) {
        return mapStatus(lastCall(calls).status());
    }

    /**
     * Builds a completed item with an explicit starting expansion, passing the text through
     * setSummary rather than setBody.
     */
    private static @NotNull ItemBuilder buildSimpleItem(
        @NotNull String key,
        @NotNull TranscriptEntryKind kind,
        @NotNull String title,
        @NotNull String body,
        @NotNull ExpansionState expansion
    ) {
        ItemBuilder item = new ItemBuilder(key, kind, title, TaskStatus.COMPLETED);
        item.expansion = expansion;
        item.setSummary(body);
        return item;
    }

    /**
     * Title and status come from the final run status. Callers only reach this for a stopped run;
     * buildRunActivities checks isNotRunning first.
     */
    private static @NotNull ItemBuilder buildTerminalItem(
        @NotNull String conversationId,
        @NotNull ConversationRun run,
        @NotNull String promptKey
    ) {
        ItemBuilder item = new ItemBuilder(
            prefixKey(promptKey, "terminal"),
            TranscriptEntryKind.TERMINAL,
            describeStatus(run.status()),
            mapRunStatus(run.status())
        );
        if (run.finalText() != null && !run.finalText().isBlank()) {
            item.addLine(run.finalText());
        }
        for (String line : run.extraLines()) {
            // An extra line is dropped when it is blank or already appears as a substring of the
            // final text, which avoids repeating it.
            if (!line.isBlank() && (run.finalText() == null || !run.finalText().contains(line))) {
                item.addLine(line);
            }
        }
        switch (run.status()) {
            case COMPLETED -> item.addLine("Agent finished successfully.");
            case FAILED -> item.addLine(
                run.exitCode() != null ? "Agent finished with exit code " + run.exitCode() + "." : "Agent failed."
            );
            case CANCELLED -> item.addLine("Agent cancelled.");
            case RUNNING -> throw new IllegalStateException("Terminal builder requires terminal state");
        }
        if (run.sessionId() != null) {
            item.addLine("Session ID: " + run.sessionId());
        }
        item.addLine("Conversation ID: " + conversationId);
        if (run.usage() != null && run.usage().tokens() != null) {
            item.addLine(
                "Usage: input=" + run.usage().tokens().input()
                    + ", cached=" + run.usage().tokens().cached()
                    + ", output=" + run.usage().tokens().output()
                    + ", reasoning=" + run.usage().tokens().reasoning()
                    + cacheWriteSuffix(run.usage().tokens())
            );
        }
        if (run.usage() != null && run.usage().costUsd() != null) {
            item.addLine("Cost: USD " + run.usage().costUsd());
        }
        return item;
    }

    private static @NotNull String formatCommandLabel(@NotNull AgentType type, @NotNull String command) {
        return switch (type) {
            case COMMAND -> "$ " + command;
            case TOOL -> command;
            case SUB_AGENT -> "Prompt: " + command;
        };
    }

    /**
     * The cache-write figure is appended only when positive.
     */
    private static @NotNull String cacheWriteSuffix(@NotNull Tokens tokens) {
        return tokens.cacheWrite() > 0 ? ", cache-write=" + tokens.cacheWrite() : "";
    }

    private static @NotNull String promptKeyFor(int promptIndex) {
        return "prompt" + promptIndex + ":";
    }

    /**
     * Any index up to 1 gives the empty prefix, so first-run keys stay unprefixed; for example, 3
     * gives "prompt3:".
     */
    private static @NotNull String promptKeyIfAfterFirst(int promptIndex) {
        return promptIndex > 1 ? promptKeyFor(promptIndex) : "";
    }

    private static @NotNull String describeStatus(@NotNull AgentRunStatus status) {
        return switch (status) {
            case COMPLETED -> "Completed";
            case FAILED -> "Failed";
            case CANCELLED -> "Cancelled";
            case RUNNING -> throw new BootstrapException();
        };
    }

    /**
     * A cancelled run is shown with FAILED task status. RUNNING has no task status here and
     * throws.
     */
    private static @NotNull TaskStatus mapRunStatus(@NotNull AgentRunStatus status) {
        return switch (status) {
            case COMPLETED -> TaskStatus.COMPLETED;
            case FAILED, CANCELLED -> TaskStatus.FAILED;
            case RUNNING -> throw new BootstrapException();
        };
    }

    private static @NotNull String normalizeText(@NotNull String text) {
        return LineText.normalizeLineEndings(text);
    }

    private static @NotNull String defaultIfBlank(@Nullable String value) {
        return value == null || value.isBlank() ? "default" : value;
    }

    /**
     * Returns null when both values are null or blank, which buildLaunchParameters treats as
     * unset.
     */
    private static @Nullable String firstNonBlank(@Nullable String first, @Nullable String second) {
        if (first != null && !first.isBlank()) {
            return first;
        }
        if (second != null && !second.isBlank()) {
            return second;
        }
        return null;
    }
}
