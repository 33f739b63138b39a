package norterex;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.jetbrains.annotations.NotNull;

/** Sets up an HTTPS connection with the trust manager, key manager and host name check a {@link TlsConfigProvider} gives. */
final class HttpsSupport {
    private HttpsSupport() {
    }

    /** Configures the connection if it is an HTTPS one; a plain HTTP connection stays as it is. */
    static void configure(@NotNull HttpURLConnection connection, @NotNull TlsConfigProvider provider, @NotNull String url,
                          @NotNull TlsContext trustContext, @NotNull TlsContext keyContext) throws IOException {
        if (!(connection instanceof HttpsURLConnection https)) {
            return;
        }
        final TrustManager trustManager = provider.getTrustManager(url, trustContext);
        final KeyManager keyManager = provider.getKeyManager(url, keyContext);
        try {
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManager != null ? new KeyManager[]{keyManager} : null, trustManager != null ? new TrustManager[]{trustManager} : null, null);
            https.setSSLSocketFactory(context.getSocketFactory());
        }
        catch (GeneralSecurityException e) {
            throw new IOException("TLS can't be set up for " + url + ": " + e.getMessage(), e);
        }
        final HostnameVerifier verifier = provider.getHostnameVerifier(url);
        if (verifier != null) {
            https.setHostnameVerifier(verifier);
        }
    }
}
