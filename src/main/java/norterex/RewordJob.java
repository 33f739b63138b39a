package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Asks the LLM of a stash prompt for a stash message: posts the prompt and the stash's diff to the LLM's
 * chat/completions endpoint with the user's API key, and keeps the answer (or the error) for the reworder.
 */
final class RewordJob implements Runnable {
    private static final int TIMEOUT_MILLIS = 60000;

    @NotNull
    private final ConversationRef repository;
    @NotNull
    final CommitId commitId;
    @NotNull
    final String subject;
    @NotNull
    private final String diff;
    @NotNull
    private final StashPrompt prompt;
    @NotNull
    private final ApiKeyProvider apiKeyProvider;
    @NotNull
    private final ExecutionContext context;
    @NotNull
    final String prefix;
    @Nullable
    volatile String generated;
    @Nullable
    volatile String error;

    RewordJob(@NotNull ConversationRef repository, @NotNull CommitId commitId, @NotNull String subject, @NotNull String diff,
              @NotNull StashPrompt prompt, @NotNull ApiKeyProvider apiKeyProvider, @NotNull ExecutionContext context, @NotNull String prefix) {
        this.repository = repository;
        this.commitId = commitId;
        this.subject = subject;
        this.diff = diff;
        this.prompt = prompt;
        this.apiKeyProvider = apiKeyProvider;
        this.context = context;
        this.prefix = prefix;
    }

    @Override
    public void run() {
        AiProvider llm = prompt.getModel();
        ApiCredentials credentials = apiKeyProvider.getCredentials(repository, llm);
        if (credentials == null) {
            error = "Can't reword the stash " + CommitLabels.format(commitId) + ": no API key is set for the LLM '" + llm.getName() + "'.";
            return;
        }
        try {
            JSONObject request = new JSONObject();
            if (!prompt.getModelName().isEmpty()) {
                request.put("model", prompt.getModelName());
            }
            if (prompt.getTokenLimit() != null) {
                request.put("max_tokens", prompt.getTokenLimit());
            }
            JSONArray messages = new JSONArray();
            messages.add(message("system", prompt.getPrompt()));
            messages.add(message("user", diff));
            request.put("messages", messages);

            HttpURLConnection con = (HttpURLConnection) llm.endpoint("chat/completions").toURL().openConnection();
            con.setConnectTimeout(TIMEOUT_MILLIS);
            con.setReadTimeout(TIMEOUT_MILLIS);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + credentials.getToken());
            try (OutputStream out = con.getOutputStream()) {
                out.write(request.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            int status = con.getResponseCode();
            String body;
            try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
                body = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : "";
            }
            if (status == 401 || status == 403) {
                apiKeyProvider.invalidate(credentials, body);
                error = "The LLM '" + llm.getName() + "' refused the API key (HTTP " + status + ").";
                return;
            }
            if (status >= 400) {
                error = "The LLM '" + llm.getName() + "' failed (HTTP " + status + "): " + body;
                return;
            }
            String content = readContent(body);
            if (content == null || content.isBlank()) {
                error = "The LLM '" + llm.getName() + "' returned no message.";
                return;
            }
            generated = content.strip();
        } catch (IOException | RuntimeException e) {
            StashRewordingService.log.warn(prefix + "request failed", e);
            error = "Can't reach the LLM '" + llm.getName() + "': " + e.getMessage();
        }
    }

    private static JSONObject message(@NotNull String role, @NotNull String content) {
        JSONObject message = new JSONObject();
        message.put("role", role);
        message.put("content", content);
        return message;
    }

    // choices[0].message.content of a chat/completions answer
    @Nullable
    private static String readContent(@NotNull String body) {
        if (!(JSONValue.parse(body) instanceof Map<?, ?> answer) || !(answer.get("choices") instanceof List<?> choices) || choices.isEmpty()
            || !(choices.getFirst() instanceof Map<?, ?> choice) || !(choice.get("message") instanceof Map<?, ?> message)) {
            return null;
        }
        return message.get("content") instanceof String content ? content : null;
    }
}
