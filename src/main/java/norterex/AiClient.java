package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/** Talks to an LLM for the AI setup: checks that it answers with the user's API key before the configuration is written. */
final class AiClient {
    private static final int TIMEOUT_MILLIS = 30000;

    /** Sends a one-line chat request; fails with the LLM's refusal or error. */
    void verify(@NotNull AiProvider llm, @NotNull String model, @NotNull String apiKey) throws IOException {
        JSONObject request = new JSONObject();
        if (!model.isEmpty()) {
            request.put("model", model);
        }
        request.put("max_tokens", 1);
        JSONArray messages = new JSONArray();
        messages.add(ChatCompletion.message("user", "ping"));
        request.put("messages", messages);
        HttpURLConnection con = ChatCompletion.post(llm, request, apiKey, TIMEOUT_MILLIS);
        try {
            int status = con.getResponseCode();
            if (status == 401 || status == 403) {
                throw new IOException("The LLM '" + llm.getName() + "' refused the API key (HTTP " + status + ").");
            }
            if (status >= 400) {
                String body;
                try (InputStream in = con.getErrorStream()) {
                    body = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : "";
                }
                throw new IOException("The LLM '" + llm.getName() + "' failed (HTTP " + status + "): " + body);
            }
        } finally {
            con.disconnect();
        }
    }
}
