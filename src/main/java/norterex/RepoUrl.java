package norterex;

import java.net.URLDecoder;
import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The URL of a remote repository as git accepts it: {@code scheme://[user[:password]@]host[:port]/path},
 * the scp-like {@code [user@]host:path}, or a local path.
 */
public final class RepoUrl {
    private static final Pattern URL = Pattern.compile("([A-Za-z][A-Za-z0-9+.-]*)://(?:([^@/]*)@)?(\\[[^]]*]|[^:/]*)(?::(\\d*))?(/.*)?");
    private static final Pattern SCP = Pattern.compile("(?:([^@/:]*)@)?([^:/\\\\]{2,}):(.*)");

    private final String text;
    @Nullable
    private final String scheme;
    @Nullable
    private final String userInfo;
    @Nullable
    private final String host;
    @Nullable
    private final String port;
    private final String path;

    private RepoUrl(@NotNull String text, @Nullable String scheme, @Nullable String userInfo, @Nullable String host,
                    @Nullable String port, @NotNull String path) {
        this.text = text;
        this.scheme = scheme;
        this.userInfo = userInfo;
        this.host = host;
        this.port = port;
        this.path = path;
    }

    /** Parses a remote URL; throws an IllegalArgumentException for a blank text. */
    @NotNull
    public static RepoUrl parse(@NotNull String text) {
        final String url = text.trim();
        if (url.isEmpty()) {
            throw new IllegalArgumentException("Empty repository URL");
        }
        Matcher m = URL.matcher(url);
        if (m.matches()) {
            final String host = m.group(3);
            return new RepoUrl(url, m.group(1), m.group(2), host.isEmpty() ? null : host, m.group(4),
                               m.group(5) != null ? m.group(5) : "/");
        }
        m = SCP.matcher(url);
        if (m.matches()) {
            final String path = m.group(3);
            return new RepoUrl(url, null, m.group(1), m.group(2), null, path.startsWith("/") ? path : "/" + path);
        }
        return new RepoUrl(url, null, null, null, null, url.replace('\\', '/'));
    }

    /** Brings a URL part into one Unicode form, so equal texts compare equal. */
    @NotNull
    public static String normalize(@NotNull String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFC);
    }

    /** The host, null for a local path; decoded from its %-escapes if asked. */
    @Nullable
    public String getHost(boolean decoded) {
        return host != null && decoded ? decode(host) : host;
    }

    /** The path on the host, starting with "/"; decoded from its %-escapes if asked. */
    @NotNull
    public String getPath(boolean decoded) {
        return decoded ? decode(path) : path;
    }

    /** The URL of a path below this one's path (a "/" is put between them when missing). */
    @NotNull
    public static RepoUrl resolve(@NotNull RepoUrl base, @NotNull RelativePath path) {
        return parse(base.text.endsWith("/") ? base.text + path.getPath() : base.text + "/" + path.getPath());
    }

    /** The URL as text, its password left out unless asked for. */
    @NotNull
    public String format(boolean withPassword) {
        final int colon = userInfo != null ? userInfo.indexOf(':') : -1;
        if (withPassword || colon < 0) {
            return text;
        }
        return scheme + "://" + userInfo.substring(0, colon) + "@" + host + (port != null ? ":" + port : "") + path;
    }

    @NotNull
    private static String decode(@NotNull String text) {
        try {
            return URLDecoder.decode(text.replace("+", "%2B"), UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RepoUrl other && text.equals(other.text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
