/*
 * Supplies TLS settings: a trust manager and hostname verifier per pattern, a key manager per
 * server, and a trust check for a certificate alias with an optional version.
 */
package norterex;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TlsConfigProvider {
    @Nullable TrustManager getTrustManager(@NotNull String pattern, @NotNull TlsContext tls);
    @Nullable HostnameVerifier getHostnameVerifier(@NotNull String pattern);
    @Nullable KeyManager getKeyManager(@NotNull String server, @NotNull TlsContext tls);
    boolean isTrusted(@NotNull String certAlias, @Nullable String version);
}
