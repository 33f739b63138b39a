/*
 * Supplies the TLS settings for instance requests. It returns a PinnedTrustManager built from the
 * stored host and the request URL, plus a key manager fixed at construction that may be null. It
 * offers no hostname verifier and isTrusted returns false. Every value is captured in the
 * constructor, so AzureDevOpsClient builds a new instance per request.
 */
package norterex;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CertificateSslConfig implements TlsConfigProvider {
    final String host;
    final HttpSettings httpSettings;
    final ErrorReporter listener;
    final X509KeyManager keyManager;

    CertificateSslConfig(
            String host,
            HttpSettings httpSettings,
            ErrorReporter listener,
            X509KeyManager keyManager) {
        this.host = host;
        this.httpSettings = httpSettings;
        this.listener = listener;
        this.keyManager = keyManager;
    }

    @Override
    public TrustManager getTrustManager(@NotNull String url, @NotNull TlsContext context) {
        // Builds a new trust manager on every call and ignores the context argument.
        return new PinnedTrustManager(host, url, true, httpSettings, listener);
    }

    @Override
    @Nullable
    public HostnameVerifier getHostnameVerifier(@NotNull String url) {
        return null;
    }

    @Override
    @Nullable
    public KeyManager getKeyManager(@NotNull String url, @NotNull TlsContext context) {
        // Returns the key manager from construction; it is null when the credentials had no
        // certificate path.
        return keyManager;
    }

    @Override
    public boolean isTrusted(@NotNull String url, String fingerprint) {
        return false;
    }
}
