/*
 * Loads the X.509 key manager of a PKCS#12 file. load opens the store with the password and
 * initialises a KeyManagerFactory of the platform's default algorithm with the same password. It
 * returns the first X.509 manager the factory yields, and turns every read or security failure
 * into an IOException.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Client certificates for HTTPS servers that want one. */
final class ClientCertificates {
    private ClientCertificates() {
    }

    /** The key manager of a PKCS#12 file with its password; an IOException if it can't be read. */
    @NotNull
    static X509KeyManager load(@NotNull Path file, @Nullable String password) throws IOException {
        // A null password becomes an empty one, which both opens the store and unlocks its keys.
        final char[] secret = password != null ? password.toCharArray() : new char[0];
        try (InputStream in = Files.newInputStream(file)) {
            final KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, secret);
            final KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(store, secret);
            // A factory can hand out several managers, so the loop takes the first one that is an
            // X509KeyManager.
            for (KeyManager manager : factory.getKeyManagers()) {
                if (manager instanceof X509KeyManager x509) {
                    return x509;
                }
            }
            throw new IOException("No X.509 key in " + file);
        }
        catch (GeneralSecurityException e) {
            throw new IOException("Could not read the client certificate " + file + ": " + e.getMessage(), e);
        }
    }
}
