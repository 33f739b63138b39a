package norterex;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * How the program's HTTP clients connect: their connect and read time-outs (the setting http.timeout, in milliseconds) and
 * the server certificates the user accepted while the program runs.
 */
final class HttpSettings {
    private final int timeout = Settings.getInt("http.timeout", 1000, 600000, 30000);
    private final Set<String> trusted = new HashSet<>();

    int getTimeout() {
        return timeout;
    }

    /** Whether the user accepted the certificate with the fingerprint for the host. */
    synchronized boolean isTrusted(@NotNull String host, @NotNull String fingerprint) {
        return trusted.contains(host + " " + fingerprint.toUpperCase());
    }

    synchronized void trust(@NotNull String host, @NotNull String fingerprint) {
        trusted.add(host + " " + fingerprint.toUpperCase());
    }
}
