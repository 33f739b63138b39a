package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/** The HTTP side of a CI server: its JSON API under the server's URL, and where the statuses it finds go. */
final class StatusClient {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.ci");

    private final @NotNull String url;
    private final @NotNull String id;
    private final @NotNull String name;
    private final @NotNull StatusSourceDecorator decorator;
    private final @NotNull HttpSettings settings;
    private final @Nullable ErrorReporter listener;

    StatusClient(@NotNull String url, @NotNull String id, @NotNull String name, @NotNull StatusSourceDecorator decorator,
                 @NotNull HttpSettings settings, @Nullable ErrorReporter listener) {
        this.url = url.endsWith("/") ? url : url + "/";
        this.id = id;
        this.name = name;
        this.decorator = decorator;
        this.settings = settings;
        this.listener = listener;
    }

    /** Whether the server answers its API. */
    boolean isAvailable() {
        try {
            getJson("api/json", null);
            return true;
        }
        catch (IOException e) {
            LOG.warn(name + " server " + url + " is not available: " + e.getMessage());
            return false;
        }
    }

    /** GET of the JSON at the path under the server's URL (or an absolute URL), with the Authorization header if one is given. */
    @NotNull
    Object getJson(@NotNull String path, @Nullable String authorization) throws IOException {
        final URI uri = path.startsWith("http:") || path.startsWith("https:") ? URI.create(path) : URI.create(url + path);
        final HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        HttpsSupport.configure(connection, new CertificateSslConfig(uri.getHost(), settings, listener, null), uri.toString(), new TlsContext(), new TlsContext());
        connection.setConnectTimeout(settings.getTimeout());
        connection.setReadTimeout(settings.getTimeout());
        connection.setRequestProperty("Accept", "application/json");
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        try {
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(name + " answered " + code + " " + connection.getResponseMessage() + " for " + uri);
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            catch (ParseException e) {
                throw new IOException(name + " sent no JSON for " + uri + ": " + e.getMessage(), e);
            }
        }
        finally {
            connection.disconnect();
        }
    }

    /** Hands a status found for a commit to the load's decorator. */
    void report(@NotNull CommitId commitId, @NotNull List statuses, @NotNull Object status) {
        decorator.decorate(commitId, statuses, status, this);
    }

    /** Adds a status of the given provider (server URL) to a commit's statuses. */
    void decorate(@NotNull String provider, @NotNull String serverUrl, @NotNull CommitId commitId, @NotNull List statuses, @NotNull Object status) {
        LOG.debug(provider + " (" + id + ") status of " + commitId + " from " + serverUrl + ": " + status);
        statuses.add(status);
    }
}
