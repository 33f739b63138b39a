/*
 * Folds a run's captured output lines into one CommandLine. Each stdout line that parses as a
 * notification is dispatched on its method to collect the thread id, the last error and one
 * transcript entry per item id. toCommandLine drives the loop, toContent maps an item's type and
 * status to content, and idOf reuses the same notification filter to read only an item id. Lines
 * on other streams, lines that do not parse, unknown methods and unknown item types are skipped.
 */
package norterex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/** Reads the transcript of a Codex run from the app-server notifications on its standard output. */
final class CodexCommandParser {
    private CodexCommandParser() {
    }

    static @NotNull CommandLine toCommandLine(@NotNull List<OutputLine> lines) {
        String threadId = null;
        String error = null;
        // Entries are keyed by item id in insertion order. A later notification for the same id
        // replaces the entry but keeps the first one's position. For example, item/started then
        // item/completed for "a" leaves one COMPLETED entry for "a" at its original place.
        Map<String, ContentItem> items = new LinkedHashMap<>();
        for (OutputLine line : lines) {
            JSONObject message = parseNotification(line);
            if (message == null) {
                continue;
            }
            JSONObject params = (JSONObject) message.get("params");
            // The casts to String here and to JSONObject for params hold because parseNotification
            // accepts only messages with those types.
            switch ((String) message.get("method")) {
                case "thread/started" -> {
                    if (params.get("thread") instanceof JSONObject thread && thread.get("id") instanceof String id) {
                        threadId = id;
                    }
                }
                case "item/started", "item/completed" -> {
                    ProgressPhase phase = "item/started".equals(message.get("method")) ? ProgressPhase.STARTED : ProgressPhase.COMPLETED;
                    if (params.get("item") instanceof JSONObject item && item.get("id") instanceof String id) {
                        ItemContent content = toContent(id, item, phase);
                        if (content != null) {
                            items.put(id, new ContentItem(id, phase, content));
                        }
                    }
                }
                case "turn/completed" -> {
                    // Only a turn whose status is "failed" sets the error. Without an error
                    // message it gets the generic text.
                    if (params.get("turn") instanceof JSONObject turn && "failed".equals(turn.get("status"))) {
                        error = turn.get("error") instanceof JSONObject failure && failure.get("message") instanceof String text
                                ? text : "Codex turn failed.";
                    }
                }
                case "error" -> {
                    if (params.get("error") instanceof JSONObject failure && failure.get("message") instanceof String text) {
                        // A later error notification overwrites an earlier one, so the last error
                        // reported wins.
                        error = text;
                    }
                }
                default -> {
                }
            }
        }
        return new CommandLine(threadId, error, new ArrayList<>(items.values()));
    }

    /**
     * The tool name is ignored, and every tool gets the default acceptor.
     */
    static @NotNull ItemAcceptor acceptorFor(@Nullable String toolName) {
        return AgentSupport.defaultAcceptor();
    }

    /** The id of the transcript item an item notification is about. */
    static @Nullable String idOf(@NotNull OutputLine line) {
        JSONObject message = parseNotification(line);
        // The cast of params holds because parseNotification has already checked that params is a
        // JSONObject.
        if (message != null && ((JSONObject) message.get("params")).get("item") instanceof JSONObject item
            && item.get("id") instanceof String id) {
            return id;
        }
        return null;
    }

    private static @Nullable ItemContent toContent(@NotNull String id, @NotNull JSONObject item, @NotNull ProgressPhase phase) {
        // Started items count as in progress and completed items as completed. A "failed" item
        // status overrides both.
        RunStatus status = phase == ProgressPhase.COMPLETED ? RunStatus.COMPLETED : RunStatus.IN_PROGRESS;
        if ("failed".equals(item.get("status"))) {
            status = RunStatus.FAILED;
        }
        // A missing type becomes the string "null" and falls to the default branch. The item is
        // then not recorded.
        return switch (String.valueOf(item.get("type"))) {
            case "agentMessage" -> new AssistantText(id, textOf(item, "text"));
            case "commandExecution" -> new CommandItem(id, CommandKind.COMMAND_EXECUTION, textOf(item, "command"), status,
                                                       item.get("aggregatedOutput") instanceof String output ? output : null);
            // File changes carry an empty command text and no output.
            case "fileChange" -> new CommandItem(id, CommandKind.FILE_CHANGE, "", status, null);
            case "mcpToolCall" -> new ToolUse(id, textOf(item, "tool"), textOf(item, "tool"), null, null, null, status, null);
            default -> null;
        };
    }

    private static @NotNull String textOf(@NotNull JSONObject item, @NotNull String field) {
        // A missing or non-string field reads as an empty string, so callers never get null.
        return item.get(field) instanceof String text ? text : "";
    }

    private static @Nullable JSONObject parseNotification(@NotNull OutputLine line) {
        // Only standard output carries notifications, and stderr lines are never parsed.
        if (line.getStream() != ProcessStream.STDOUT) {
            return null;
        }
        try {
            // Accepted messages need a string method and an object params, and must have no "id"
            // key. Under JSON-RPC an id marks a request or response rather than a notification.
            return new JSONParser().parse(line.getText()) instanceof JSONObject message
                   && message.get("method") instanceof String && message.get("params") instanceof JSONObject
                   && !message.containsKey("id") ? message : null;
        } catch (ParseException e) {
            // A line that is not JSON is skipped rather than failing the whole parse.
            return null;
        }
    }
}
