/*
 * Builds one streamed chat/completions request from the ModelSettings and hands the answer back
 * line by line. The credentials come from the ApiKeyProvider for the given repository, the JSON
 * body goes out through ChatCompletion.post, and the response is read as UTF-8 text. An error
 * status ends in an IOException; a 401 or 403 first tells the ApiKeyProvider that the key was
 * refused.
 */
package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/** Sends a prompt to the LLM of a commit message prompt, with the user's API key, and streams the answer's lines back. */
public final class ModelProvider {
    /**
     * One minute, handed to ChatCompletion.post with the request.
     */
    private static final int TIMEOUT_MILLIS = 60000;

    @NotNull
    private final ModelSettings settings;
    @NotNull
    private final ApiKeyProvider apiKeyProvider;

    public ModelProvider(@NotNull ModelSettings settings, @NotNull ApiKeyProvider apiKeyProvider) {
        this.settings = settings;
        this.apiKeyProvider = apiKeyProvider;
    }

    /** Posts the prompt to the LLM's chat/completions endpoint as a streamed request; each line of the answer goes to the consumer. */
    public void stream(@NotNull ObjectReader repository, @NotNull String prompt, @NotNull TokenConsumer consumer) throws IOException {
        AiProvider llm = settings.getProvider();
        ApiCredentials credentials = apiKeyProvider.getCredentials(repository, llm);
        // Without credentials no request is sent at all.
        if (credentials == null) {
            throw new IOException("No API key is set for the LLM '" + llm.getName() + "'.");
        }
        JSONObject request = new JSONObject();
        // An empty model name leaves the "model" key out of the body.
        if (!settings.getModelName().isEmpty()) {
            request.put("model", settings.getModelName());
        }
        // max_tokens is sent only when a limit is configured.
        if (settings.getTokenLimit() != null) {
            request.put("max_tokens", settings.getTokenLimit());
        }
        request.put("stream", true);
        JSONArray messages = new JSONArray();
        messages.add(ChatCompletion.message("user", prompt));
        request.put("messages", messages);

        HttpURLConnection con = ChatCompletion.post(llm, request, credentials.getToken(), TIMEOUT_MILLIS);
        try {
            int status = con.getResponseCode();
            if (status >= 400) {
                String body;
                try (InputStream in = con.getErrorStream()) {
                    // The whole error body is read before the connection is closed; a missing
                    // error stream gives an empty body.
                    body = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : "";
                }
                // Refused credentials and the body go to invalidate before the exception, whose
                // message leaves the body out.
                if (status == 401 || status == 403) {
                    apiKeyProvider.invalidate(credentials, body);
                    throw new IOException("The LLM '" + llm.getName() + "' refused the API key (HTTP " + status + ").");
                }
                throw new IOException("The LLM '" + llm.getName() + "' failed (HTTP " + status + "): " + body);
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    // Blank lines are dropped; every other line goes to the consumer as soon as it
                    // is read.
                    if (!line.isBlank()) {
                        consumer.accept(line);
                    }
                }
            }
        } finally {
            // Runs on every path, also when a status check or the consumer throws.
            con.disconnect();
        }
    }
}
