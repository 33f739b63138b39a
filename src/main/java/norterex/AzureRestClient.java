/*
 * Sends JSON requests to Azure DevOps URLs with the session's Authorization header and the given
 * TLS setup, and parses the answer. Every verb goes through request. That method opens the
 * connection through the connector and sets the method and headers before writing any body. It
 * turns any non-2xx code into a CodedIOException that carries the error body, and it always
 * disconnects. A 401 or 403 first runs the unauthorized callback.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The JSON requests of an Azure DevOps session: GET, POST, PATCH and DELETE with the session's Authorization header, over the
 * given TLS settings. A 401/403 answer runs the unauthorized callback (the token is invalidated) and fails.
 */
final class AzureRestClient {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.azure");

    @NotNull
    private final AzureSession session;
    @NotNull
    private final TlsConfigProvider tlsConfig;
    @NotNull
    private final UrlConnector connector;
    /**
     * Runs on 401 and 403 answers, just before the request fails.
     */
    @NotNull
    private final Runnable onUnauthorized;

    AzureRestClient(@NotNull AzureSession session, @NotNull TlsConfigProvider tlsConfig, @NotNull UrlConnector connector,
                    @NotNull Runnable onUnauthorized) {
        this.session = session;
        this.tlsConfig = tlsConfig;
        this.connector = connector;
        this.onUnauthorized = onUnauthorized;
    }

    /** The JSON answer of a GET, checked to be of the type if one is given. */
    @Nullable
    Object get(@NotNull String url, @Nullable Class type) throws IOException {
        return request("GET", url, type, null);
    }

    @Nullable
    Object post(@NotNull String url, @NotNull Class type, @NotNull JSONObject body) throws IOException {
        return request("POST", url, type, body);
    }

    @Nullable
    Object patch(@NotNull String url, @NotNull Class type, @NotNull JSONObject body) throws IOException {
        return request("PATCH", url, type, body);
    }

    /**
     * Passes no type, so the answer body is never read.
     */
    void delete(@NotNull String url) throws IOException {
        request("DELETE", url, null, null);
    }

    @Nullable
    private Object request(@NotNull String method, @NotNull String url, @Nullable Class type, @Nullable JSONObject body) throws IOException {
        LOG.debug(method + " " + url);
        // URI.create rejects a malformed URL with an IllegalArgumentException before any
        // connection is opened.
        final HttpURLConnection connection = (HttpURLConnection) connector.open(URI.create(url).toURL());
        HttpsSupport.configure(connection, tlsConfig, url, new TlsContext(), new TlsContext());
        // HttpURLConnection knows no PATCH: it goes as a POST the server is told to take as PATCH
        connection.setRequestMethod(method.equals("PATCH") ? "POST" : method);
        if (method.equals("PATCH")) {
            connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        }
        // All headers are set here, before the body stream is opened, because opening it connects
        // and HttpURLConnection then refuses further request properties.
        connection.setRequestProperty("Accept", "application/json");
        // An empty authorization, as a session without a token has, sends no Authorization header
        // at all.
        if (!session.getAuthorization().isEmpty()) {
            connection.setRequestProperty("Authorization", session.getAuthorization());
        }
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = CanonicalPaths.openOutput(connection)) {
                    out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
                }
            }
            final int code = connection.getResponseCode();
            // The callback does not end the request: a 401 or 403 still falls into the failure
            // branch below.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                onUnauthorized.run();
            }
            if (code < 200 || code >= 300) {
                final InputStream error = connection.getErrorStream();
                // The error body, when there is one, becomes the exception's message, and the
                // status code travels with it.
                final String message = error != null ? new String(CanonicalPaths.readAll(error), StandardCharsets.UTF_8) : null;
                throw new CodedIOException(message, new IOException(method + " " + url + " answered " + code), code);
            }
            // A 204 has no body to parse, so it yields null even when a type was asked for.
            if (type == null || code == HttpURLConnection.HTTP_NO_CONTENT) {
                return null;
            }
            final Object answer;
            try (InputStream in = CanonicalPaths.openInput(connection)) {
                answer = new JSONParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            catch (ParseException e) {
                throw new IOException("No JSON from " + url + ": " + e.getMessage(), e);
            }
            // JSONParser may yield an object, an array or a plain value, and anything not of the
            // requested type fails. For example, an array fails where JSONObject.class was given.
            if (!type.isInstance(answer)) {
                throw new IOException("Invalid response type: '" + (answer != null ? answer.getClass() : null) + "'");
            }
            return answer;
        }
        finally {
            // Runs after success and after every exception alike.
            connection.disconnect();
        }
    }
}
