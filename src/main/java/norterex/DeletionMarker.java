/*
 * Records what a pending conversation deletion must still clean up: the conversation id, an
 * optional session id, the agent's backend id, the branch name and whether the worktree is
 * managed. fromRequest takes these from a DeletionRequest, serialize writes them as a JSON object,
 * and parse reads that object back and checks it belongs to the expected conversation. Every parse
 * failure surfaces as an IOException that names the conversation path.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/** What a pending conversation deletion must still clean up, kept as JSON in the conversation's deletion marker. */
final class DeletionMarker {
    private final @NotNull String conversationId;
    private final @Nullable String sessionId;
    private final @NotNull String backendId;
    private final @NotNull String branchName;
    private final boolean managedWorktree;

    private DeletionMarker(@NotNull String conversationId, @Nullable String sessionId, @NotNull String backendId, @NotNull String branchName,
                           boolean managedWorktree) {
        this.conversationId = conversationId;
        this.sessionId = sessionId;
        this.backendId = backendId;
        this.branchName = branchName;
        this.managedWorktree = managedWorktree;
    }

    /**
     * The agent is kept by its id and the branch by its name, so the marker holds only strings and
     * a flag that JSON can carry.
     */
    static @NotNull DeletionMarker fromRequest(@NotNull DeletionRequest request, @NotNull Path conversationPath) {
        return new DeletionMarker(request.getConversationId(), request.getSessionId(), request.getAgent().getId(), request.getBranch().getName(),
                                  request.deletesWorktree());
    }

    /** Reads a marker; it must be of the conversation stored at {@code conversationPath}. */
    static @NotNull DeletionMarker parse(@NotNull String json, @NotNull String conversationId, @NotNull Path conversationPath) throws IOException {
        try {
            // conversationId, agent, branch and managedWorktree must all be present with these
            // types. Any other shape, such as a JSON array or a number where a string belongs,
            // falls through to the incomplete-marker exception below.
            if (new JSONParser().parse(json) instanceof JSONObject object
                && object.get("conversationId") instanceof String id && object.get("agent") instanceof String backendId
                && object.get("branch") instanceof String branchName && object.get("managedWorktree") instanceof Boolean managed) {
                // A marker naming another conversation is rejected, so its branch and session are
                // not cleaned up as if they belonged to this one.
                if (!id.equals(conversationId)) {
                    throw new IOException("Pending deletion marker of " + conversationPath + " is for conversation '" + id + "'.");
                }
                // sessionId is optional: a missing key, a JSON null or a non-string value each
                // give null.
                return new DeletionMarker(id, object.get("sessionId") instanceof String session ? session : null, backendId, branchName, managed);
            }
        } catch (ParseException e) {
            // Syntax errors are rethrown as IOException, with the parser's exception kept as the
            // cause.
            throw new IOException("Invalid pending deletion marker of " + conversationPath + ": " + e, e);
        }
        throw new IOException("Incomplete pending deletion marker of " + conversationPath + '.');
    }

    @NotNull String serialize() {
        // LinkedHashMap keeps the keys in the order they are put, so the JSON text lists them in
        // this order.
        Map<String, Object> object = new LinkedHashMap<>();
        object.put("conversationId", conversationId);
        // A null session id is written as JSON null, which parse reads back as null.
        object.put("sessionId", sessionId);
        object.put("agent", backendId);
        object.put("branch", branchName);
        object.put("managedWorktree", managedWorktree);
        return JSONValue.toJSONString(object);
    }

    @NotNull String getConversationId() {
        return conversationId;
    }

    @Nullable String getSessionId() {
        return sessionId;
    }

    @NotNull String getBackendId() {
        return backendId;
    }

    @NotNull String getBranchName() {
        return branchName;
    }

    boolean isManagedWorktree() {
        return managedWorktree;
    }
}
