/*
 * Sends one chat/completions request and returns the stripped answer text, with every failure
 * turned into an IOException whose message is meant for the user. The PromptConfig overload
 * unpacks the prompt into the full overload. The full overload gets the credentials, builds the
 * JSON body, has post open the connection and write the body, then reads the status and body and
 * disconnects before it judges them. A 401 or 403 response is handed to the ApiKeyProvider's
 * invalidate before the throw. readContent digs the answer text out of a successful body.
 */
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

/** One call of an LLM's chat/completions endpoint with the user's API key: a system prompt and the user's text in, the answer out. */
final class ChatCompletion {
    private ChatCompletion() {
    }

    /** The LLM's answer; an IOException with the message to show if there is no key, the key is refused or the call fails. */
    @NotNull
    static String complete(@NotNull PromptConfig prompt, @NotNull String input, @Nullable Integer tokenLimit, int timeoutMillis,
                           @NotNull ApiKeyProvider apiKeyProvider, @NotNull ObjectReader repository) throws IOException {
        // Delegates with the prompt's LLM, model and system prompt, so both overloads behave the
        // same.
        return complete(prompt.llm, prompt.model, prompt.prompt, input, tokenLimit, timeoutMillis, apiKeyProvider, repository);
    }

    @NotNull
    static String complete(@NotNull AiProvider llm, @NotNull String model, @NotNull String systemPrompt, @NotNull String input,
                           @Nullable Integer tokenLimit, int timeoutMillis, @NotNull ApiKeyProvider apiKeyProvider,
                           @NotNull ObjectReader repository) throws IOException {
        // A null result means no key is stored, and the call fails before any connection is
        // opened.
        ApiCredentials credentials = apiKeyProvider.getCredentials(repository, llm);
        if (credentials == null) {
            throw new IOException("No API key is set for the LLM '" + llm.getName() + "'.");
        }
        JSONObject request = new JSONObject();
        // An empty model name leaves the "model" field out of the request altogether.
        if (!model.isEmpty()) {
            request.put("model", model);
        }
        // A null limit omits max_tokens, so the answer length is left to the endpoint.
        if (tokenLimit != null) {
            request.put("max_tokens", tokenLimit);
        }
        JSONArray messages = new JSONArray();
        // The system prompt must come before the user's text in the messages array.
        messages.add(message("system", systemPrompt));
        messages.add(message("user", input));
        request.put("messages", messages);

        int status;
        String body;
        // The connection is held outside the try so that finally can disconnect it. If post fails,
        // it has already disconnected and rethrown, so con stays null.
        HttpURLConnection con = null;
        try {
            con = post(llm, request, credentials.getToken(), timeoutMillis);
            status = con.getResponseCode();
            // Statuses of 400 and up are read from the error stream, which may be null, and then
            // the body becomes "".
            try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
                body = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : "";
            }
        } catch (IOException | RuntimeException e) {
            throw new IOException("Can't reach the LLM '" + llm.getName() + "': " + e.getMessage(), e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        // The status is judged only after the body has been read into a string and the connection
        // closed. This lets invalidate receive the refusal text.
        if (status == 401 || status == 403) {
            apiKeyProvider.invalidate(credentials, body);
            throw new IOException("The LLM '" + llm.getName() + "' refused the API key (HTTP " + status + ").");
        }
        if (status >= 400) {
            throw new IOException("The LLM '" + llm.getName() + "' failed (HTTP " + status + "): " + body);
        }
        // For example, the body {"choices":[{"message":{"content":" Hi \n"}}]} yields "Hi" after
        // the strip below.
        String content = readContent(body);
        if (content == null || content.isBlank()) {
            throw new IOException("The LLM '" + llm.getName() + "' returned no message.");
        }
        return content.strip();
    }

    /** Posts the JSON request to the LLM's chat/completions endpoint with the API key; the caller reads the answer and disconnects. */
    @NotNull
    static HttpURLConnection post(@NotNull AiProvider llm, @NotNull JSONObject request, @NotNull String apiKey, int timeoutMillis)
            throws IOException {
        HttpURLConnection con = (HttpURLConnection) llm.endpoint("chat/completions").toURL().openConnection();
        try {
            // The same timeout bounds connecting and each read of the answer.
            con.setConnectTimeout(timeoutMillis);
            con.setReadTimeout(timeoutMillis);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + apiKey);
            // Try-with-resources closes the output stream once the body is written. The response
            // is left for the caller to read.
            try (OutputStream out = con.getOutputStream()) {
                out.write(request.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            return con;
        } catch (IOException | RuntimeException e) {
            con.disconnect();
            throw e;
        }
    }

    /**
     * Builds one role/content entry of the messages array.
     */
    @NotNull
    static JSONObject message(@NotNull String role, @NotNull String content) {
        JSONObject message = new JSONObject();
        message.put("role", role);
        message.put("content", content);
        return message;
    }

    // choices[0].message.content of a chat/completions answer
    @Nullable
    private static String readContent(@NotNull String body) {
        // A body that doesn't parse to an object, has no choices list, has an empty list, or whose
        // first choice has no message object gives null. complete reports that as no message.
        if (!(JSONValue.parse(body) instanceof Map<?, ?> answer) || !(answer.get("choices") instanceof List<?> choices) || choices.isEmpty()
            || !(choices.getFirst() instanceof Map<?, ?> choice) || !(choice.get("message") instanceof Map<?, ?> message)) {
            return null;
        }
        // A content that is missing or is not a string, such as JSON null, also gives null.
        return message.get("content") instanceof String content ? content : null;
    }
}
