/*
 * Accepts a server certificate at the first of four steps that passes. The leaf certificate's
 * SHA-1 fingerprint equals the pin, Java's default trust manager accepts the chain, the settings
 * already trust that fingerprint for the host, or the user accepts it in a dialog, after which it
 * is stored. Client checks and accepted issuers go straight to the default trust manager. The
 * dialog step blocks the checking thread until the dialog, run on the UI thread, answers.
 */
package norterex;

import java.net.URI;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Trusts a server certificate that Java's trust store trusts, that has the pinned SHA-1 fingerprint (when {@code pin} is a
 * fingerprint), or that the user accepted for the host before; for another one it asks the user (when asked to and a
 * dialog owner is given) and remembers an accepted one in the {@link HttpSettings}.
 */
final class PinnedTrustManager implements X509TrustManager {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.tls");

    private final @Nullable String pin;
    private final @NotNull String url;
    private final boolean ask;
    private final @NotNull HttpSettings settings;
    private final @Nullable ErrorReporter listener;

    PinnedTrustManager(@Nullable String pin, @NotNull String url, boolean ask, @NotNull HttpSettings settings, @Nullable ErrorReporter listener) {
        this.pin = pin;
        this.url = url;
        this.ask = ask;
        this.settings = settings;
        this.listener = listener;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // The chain's first certificate is the server's own; only its fingerprint is pinned,
        // stored and shown.
        final String fingerprint = fingerprint(chain[0]);
        // A null pin never matches, because equalsIgnoreCase returns false for null, so then the
        // default store decides.
        if (fingerprint.equalsIgnoreCase(pin)) {
            return;
        }
        try {
            defaultTrustManager().checkServerTrusted(chain, authType);
            return;
        }
        catch (CertificateException e) {
            // A rejection by Java is only logged; stored or asked trust below can still accept the
            // certificate.
            LOG.debug("Certificate of " + url + " not trusted by Java: " + e.getMessage());
        }
        // Trust is kept per host and port, not per full URL.
        final String host = hostOf(url);
        if (settings.isTrusted(host, fingerprint)) {
            return;
        }
        // Without ask or a listener, an untrusted certificate fails at once.
        if (ask && listener != null && askUser(host, fingerprint, chain[0])) {
            settings.trust(host, fingerprint);
            return;
        }
        throw new CertificateException("The certificate of " + host + " is not trusted (SHA-1 fingerprint " + fingerprint + ")");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        try {
            return defaultTrustManager().getAcceptedIssuers();
        }
        catch (CertificateException e) {
            // If no default trust manager can be built, no issuers are offered.
            return new X509Certificate[0];
        }
    }

    private boolean askUser(@NotNull String host, @NotNull String fingerprint, @NotNull X509Certificate certificate) {
        final CompletableFuture<Boolean> answer = new CompletableFuture<>();
        // The dialog is built on the UI thread and the future carries its answer back; if the
        // listener can't show dialogs, the answer is no.
        Cleanup.asyncExec(() -> {
            if (!listener.canShowDialogs()) {
                answer.complete(false);
                return;
            }
            new ConfirmDialog(Severity.WARNING, "stdUntrustedCertificate", "Untrusted Certificate",
                              "The certificate of " + host + " is not trusted. Accept it?",
                              "Issued to: " + certificate.getSubjectX500Principal().getName() + "\nIssued by: "
                              + certificate.getIssuerX500Principal().getName() + "\nSHA-1 fingerprint: " + fingerprint,
                              "Accept", DisplayHelper.getCancelText(), false, listener)
                    .show(result -> answer.complete(result == ConfirmDialog.CONFIRMED));
        });
        // Blocks the calling thread until the dialog closes.
        return answer.join();
    }

    /** The certificate's SHA-1 fingerprint as colon-separated hex pairs ("0D:17:..."). */
    @NotNull
    static String fingerprint(@NotNull X509Certificate certificate) throws CertificateException {
        try {
            return HexFormat.ofDelimiter(":").withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()));
        }
        catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            throw new CertificateException(e);
        }
    }

    @NotNull
    private static String hostOf(@NotNull String url) {
        try {
            final URI uri = URI.create(url);
            // getPort is -1 when the URL names no port, so host h with port 8443 gives "h:8443"
            // and without a port just "h".
            return uri.getHost() + (uri.getPort() >= 0 ? ":" + uri.getPort() : "");
        }
        catch (IllegalArgumentException e) {
            // A URL that can't be parsed is used whole as the host key.
            return url;
        }
    }

    @NotNull
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use Java's default trust store; a new factory is
            // built on each call.
            factory.init((KeyStore) null);
            for (Object manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager trustManager) {
                    return trustManager;
                }
            }
            throw new CertificateException("Java has no X.509 trust manager");
        }
        catch (java.security.GeneralSecurityException e) {
            // A CertificateException passes through as is and other security failures are wrapped,
            // so callers see only the exception the trust manager methods declare.
            throw e instanceof CertificateException c ? c : new CertificateException(e);
        }
    }
}
