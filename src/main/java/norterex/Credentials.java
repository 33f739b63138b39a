package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** How a hosting server is reached: its host, HTTP settings and, if it wants one, the client certificate (a PKCS#12 file and its password). */
public final class Credentials {
    @NotNull
    private final String host;
    @NotNull
    private final HttpSettings transport;
    @Nullable
    private final Path certificatePath;
    @Nullable
    private final String password;

    public Credentials(@NotNull String host, @NotNull HttpSettings transport, @Nullable Path certificatePath, @Nullable String password) {
        this.host = host;
        this.transport = transport;
        this.certificatePath = certificatePath;
        this.password = password;
    }

    /** The URL of the text (a URL of this server). */
    @NotNull
    public RepoUrl urlFor(@NotNull String url) {
        return RepoUrl.parse(url);
    }

    @NotNull
    public HttpSettings getTransport() {
        return transport;
    }

    /** The server's host, whose certificate the connections check. */
    @NotNull
    public String getHost() {
        return host;
    }

    @Nullable
    public Path getCertificatePath() {
        return certificatePath;
    }

    @Nullable
    public String getPassword() {
        return password;
    }
}
