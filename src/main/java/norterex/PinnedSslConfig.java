/*
 * Supplies the TLS settings for the static token, account and profile calls. It returns a
 * PinnedTrustManager given a fixed colon-separated constant and the request URL, no key manager
 * and no hostname verifier, and isTrusted returns false. The only state is the HTTP settings and
 * the reporter.
 */
package norterex;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PinnedSslConfig implements TlsConfigProvider {
    final HttpSettings httpSettings;
    final ErrorReporter listener;

    PinnedSslConfig(HttpSettings httpSettings, ErrorReporter listener) {
        this.httpSettings = httpSettings;
        this.listener = listener;
    }

    @Override
    public TrustManager getTrustManager(@NotNull String url, @NotNull TlsContext context) {
        // Uses the same argument order as CertificateSslConfig, with the constant in the slot
        // where that class passes the host; a new trust manager is built per call.
        return new PinnedTrustManager("0D:17:F9:24:BF:21:14:57:B3:ED:92:85:DD:F0:B1:CA:F0:67:7F:28", url, true, httpSettings, listener);
    }

    @Override
    public HostnameVerifier getHostnameVerifier(@NotNull String url) {
        return null;
    }

    @Override
    @Nullable
    public KeyManager getKeyManager(@NotNull String url, @NotNull TlsContext context) {
        return null;
    }

    @Override
    public boolean isTrusted(@NotNull String url, @Nullable String fingerprint) {
        return false;
    }
}
