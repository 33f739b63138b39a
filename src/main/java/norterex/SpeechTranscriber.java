/*
 * Checks whether speech input can be offered and then sends a WAV recording to the configured
 * provider's audio/transcriptions endpoint, returning the recognized text. The static factory runs
 * the availability checks in a fixed order and, if all pass, builds a transcriber from the first
 * provider of kind OPENAI and an ApiKeyProvider made from the AI settings. A call to transcribe
 * fetches credentials, writes a hand-built multipart/form-data body with a model field and the
 * audio file, and reads the JSON reply. A non-200 reply becomes an IOException whose message comes
 * from describeError; a 401 also invalidates the credentials, while success marks them used.
 */
package norterex;

import com.miratra.norterex.AppContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Turns recorded audio into text using an OpenAI-compatible {@code audio/transcriptions}
 * endpoint.
 */
public final class SpeechTranscriber {

    /**
     * Java Sound classes that must be present for speech input. They are looked up via
     * {@link Class#forName} without being initialized.
     */
    private static final List requiredClasses = List.of(
            "javax.sound.sampled.AudioSystem",
            "javax.sound.sampled.TargetDataLine",
            "javax.sound.sampled.LineUnavailableException"
    );
    /**
     * Settings source handed to the ApiKeyProvider when credentials are fetched; the factory
     * passes the same ConversationRef here.
     */
    @NotNull
    private final ObjectReader repository;
    @NotNull
    private final AiProvider provider;
    @NotNull
    private final ApiKeyProvider apiKeyProvider;
    @NotNull
    private final String model;

    /**
     * Speech input is offered only for OpenAI-compatible providers. If none is configured, the
     * returned result exposes no transcriber and carries a message explaining what to configure.
     */
    @NotNull
    public static SpeechInputResult create(@Nullable ConversationRef repositoryRef, @NotNull AppContext aiSettings, @NotNull ErrorReporter errorReporter) {
        // The checks below run in order and the first failing one decides the message, so a
        // missing repository is reported before missing Java Sound, disabled AI, an invalid
        // configuration or a missing provider.
        ConversationRef repositoryRef1 = repositoryRef;
        if (repositoryRef1 == null) {
            return new SpeechInputResult(null, "Speech input is unavailable because the repository is not available.");
        }
        String errorMsg = javaSoundError();
        if (errorMsg != null) {
            return new SpeechInputResult(null, errorMsg);
        }
        if (aiSettings.getAiSettings().isDisabled()) {
            return new SpeechInputResult(null, "Speech input is unavailable because AI Integration is disabled.");
        }
        if (repositoryRef1.getConfigError() != null) {
            return new SpeechInputResult(null, "Speech input is unavailable because the AI configuration is invalid.");
        }
        AiProvider provider = findOpenAiProvider(repositoryRef1.getAiConfig());
        if (provider == null) {
            return new SpeechInputResult(null, "Configure an OpenAI-compatible provider in AI Integration to enable speech input.");
        }
        return new SpeechInputResult(new SpeechTranscriber(repositoryRef1, provider, ApiKeyProviders.create(aiSettings.getAiSettings())), null);
    }

    /**
     * @return {@code null} if Java Sound is available, otherwise an error message explaining
     * why speech input cannot be used on this installation.
     */
    @Nullable
    private static String javaSoundError() {
        // Uses the real class lookup; checkClassesAvailable takes the lookup as a parameter so it
        // can run with any predicate.
        return checkClassesAvailable(SpeechTranscriber::isClassAvailable);
    }

    @Nullable
    static String checkClassesAvailable(@NotNull Predicate<String> classAvailable) {
        // Stops at the first class the predicate rejects, so the message is the same whichever
        // class is absent; returns null only when all three pass.
        Iterator it = requiredClasses.iterator();
        while (it.hasNext()) {
            String className = (String) it.next();
            if (!classAvailable.test(className)) {
                return "Speech input is unavailable because this installation does not include Java Sound support.";
            }
        }
        return null;
    }

    public SpeechTranscriber(@NotNull ObjectReader repository, @NotNull AiProvider provider, @NotNull ApiKeyProvider apiKeyProvider) {
        // Sends the fixed model name "gpt-transcribe" in the form's model field.
        this(repository, provider, apiKeyProvider, "gpt-transcribe");
    }

    private SpeechTranscriber(@NotNull ObjectReader repository, @NotNull AiProvider provider, @NotNull ApiKeyProvider apiKeyProvider, @NotNull String model) {
        this.repository = repository;
        this.provider = provider;
        this.apiKeyProvider = apiKeyProvider;
        this.model = model;
    }

    /**
     * Transcribes a complete WAV recording.
     */
    @NotNull
    public String transcribe(@NotNull byte[] wav) throws IOException, CancellationException2 {
        // Credentials are fetched before any connection is opened, so a missing key fails without
        // network traffic.
        ApiCredentials credentials = this.apiKeyProvider.getCredentials(this.repository, this.provider);
        if (credentials == null) {
            throw new IOException("No API key is set for the LLM '" + this.provider.getName() + "'.");
        }
        // A random UUID in the boundary makes it unlikely that the delimiter occurs inside the raw
        // WAV bytes, which are written unescaped.
        String boundary = "----NorteRexSpeechBoundary" + UUID.randomUUID();
        HttpURLConnection con = openConnection2();
        String text;
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            // 300000 ms is five minutes for both connecting and reading, since the whole recording
            // is uploaded and transcribed in one request.
            con.setConnectTimeout(300000);
            con.setReadTimeout(300000);
            con.setRequestProperty("Authorization", "Bearer " + credentials.getToken());
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The body stream is closed by try-with-resources before getResponseCode is called, so
            // the request is complete when the status is read.
            try (OutputStream out = CanonicalPaths.openOutputStream(con)) {
                writeFormField(out, boundary, "model", this.model);
                writeFilePart(out, boundary, "file", "speech.wav", "audio/wav", wav);
                // The closing delimiter has two trailing dashes, which ends the multipart body
                // after the model and file parts.
                writeText(out, "--" + boundary + "--\r\n");
            }
            int responseCode = con.getResponseCode();
            String response = readResponseBody(con, responseCode);
            if (responseCode != 200) {
                String message = describeError(response, responseCode);
                // Only 401 invalidates the stored credentials; other error codes leave them usable
                // and just throw.
                if (responseCode == 401) {
                    this.apiKeyProvider.invalidate(credentials, message);
                }
                throw new IOException(message);
            }
            // Credentials are marked used only after a 200, before the text is parsed, so a
            // malformed success body still counts as a use.
            this.apiKeyProvider.markUsed(credentials);
            text = extractText(response);
        } finally {
            // Disconnecting in finally releases the connection on success, HTTP errors and parse
            // failures alike.
            con.disconnect();
        }
        return text;
    }

    @NotNull
    private HttpURLConnection openConnection2() throws IOException {
        // An https URL passes the check because HttpsURLConnection extends HttpURLConnection;
        // other schemes, such as file, are rejected with the protocol named.
        URLConnection connectionTo = this.provider.endpoint("audio/transcriptions").toURL().openConnection();
        if (connectionTo instanceof HttpURLConnection) {
            return (HttpURLConnection) connectionTo;
        }
        throw new IOException("Connecting using protocol '" + connectionTo.getURL().getProtocol() + "' is not supported.");
    }

    /**
     * Writes one plain multipart field: delimiter line, Content-Disposition header, a blank line,
     * the value and a CRLF terminator.
     */
    private static void writeFormField(@NotNull OutputStream out, @NotNull String boundary, @NotNull String name, @NotNull String value) throws IOException {
        writeText(out, "--" + boundary + "\r\n");
        writeText(out, "Content-Disposition: form-data; name=\"" + name + "\"\r\n");
        writeText(out, "\r\n");
        writeText(out, value);
        writeText(out, "\r\n");
    }

    /**
     * Like writeFormField but adds filename and Content-Type headers and writes the binary data as
     * is, followed by CRLF.
     */
    private static void writeFilePart(@NotNull OutputStream out, @NotNull String boundary, @NotNull String name, @NotNull String filename, @NotNull String contentType, @NotNull byte[] data) throws IOException {
        writeText(out, "--" + boundary + "\r\n");
        writeText(out, "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"\r\n");
        writeText(out, "Content-Type: " + contentType + "\r\n");
        writeText(out, "\r\n");
        out.write(data);
        writeText(out, "\r\n");
    }

    private static void writeText(@NotNull OutputStream out, @NotNull String text) throws IOException {
        // All header text is encoded as UTF-8; the audio bytes bypass this and are written
        // directly.
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @NotNull
    private static String readResponseBody(@NotNull HttpURLConnection con, int responseCode) throws IOException {
        // On 200 the normal stream is read, otherwise the error stream, which HttpURLConnection
        // may return as null when the server sent no body; that case yields an empty string.
        InputStream stream = responseCode == 200 ? CanonicalPaths.openInputStream(con) : con.getErrorStream();
        if (stream == null) {
            return "";
        }
        try (InputStream inputStream = stream) {
            return new String(CanonicalPaths.readAllBytes(inputStream), StandardCharsets.UTF_8);
        }
    }

    @NotNull
    private static String extractText(@NotNull String response) throws IOException {
        // The reply must be a JSON object with a string "text" entry; a missing or non-string
        // entry becomes an IOException.
        String text = JsonValues.get(parseJson(response), "text", String.class);
        if (text == null) {
            throw new IOException("Unexpected response (missing text).");
        }
        return text;
    }

    @NotNull
    private static String describeError(@NotNull String response, int responseCode) {
        String message;
        // A JSON error message wins; otherwise the trimmed raw body is used, unless it is empty or
        // starts with "<html", in which case a 503 gives "HTTP error 503".
        String message2 = extractErrorMessage(response);
        if (message2 != null) {
            return message2;
        }
        String trimmed = response.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("<html")) {
            message = "HTTP error " + responseCode;
        } else {
            message = trimmed;
        }
        return message;
    }

    @Nullable
    private static String extractErrorMessage(@NotNull String response) {
        try {
            // A body that is not a JSON object, or not JSON at all, yields null here rather than
            // an exception, so describeError can fall back to the raw text.
            return JsonValues.get(parseJson(response), "error/message", String.class);
        } catch (IOException e) {
            return null;
        }
    }

    @NotNull
    private static JSONObject parseJson(@NotNull String json) throws IOException {
        try {
            Object body = new JSONParser().parse(json);
            // Valid JSON that is not an object, such as an array or a bare string, is rejected
            // just like unparseable text.
            if (body instanceof JSONObject) {
                return (JSONObject) body;
            }
            throw new IOException("Unexpected response (JSON expected).");
        } catch (ParseException e) {
            throw new IOException(e);
        }
    }

    @Nullable
    private static AiProvider findOpenAiProvider(@NotNull AiConfigEntry config) {
        // Returns the first matching provider in configuration order; later providers of the same
        // kind are ignored.
        for (AiProvider provider : config.getProviders()) {
            if (provider.getKind() == ProviderKind.OPENAI) {
                return provider;
            }
        }
        return null;
    }

    private static boolean isClassAvailable(@NotNull String className) {
        try {
            // Passing false for initialize loads the class without running its static
            // initializers; a LinkageError, like a missing class, counts as unavailable.
            Class.forName(className, false, SpeechTranscriber.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
