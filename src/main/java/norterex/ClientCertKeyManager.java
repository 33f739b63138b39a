/*
 * Loads a PKCS12 key store with a passphrase and wraps the resulting key managers as a single
 * X509KeyManager. Each lookup asks the wrapped managers in order and returns the first non-null
 * answer, skipping any manager that is not an X509KeyManager.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientCertKeyManager implements X509KeyManager {
    private final KeyManager[] managers;
    private final String preferredAlias;

    public static X509KeyManager load(@NotNull Path keyStoreFile, @Nullable String pass) throws IOException {
        // A null passphrase is rejected before the file is opened; the same characters later
        // unlock both the store and its private keys.
        if (pass == null) {
            throw new IOException("No client certificate passphrase supplied (did you forget to specify?).");
        }
        char[] chars = pass.toCharArray();

        KeyManager[] managers = null;
        KeyStore keyStore;
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keyStore = KeyStore.getInstance("PKCS12");
            if (keyStore != null) {
                keyStore.load(in, chars);
            }
        } catch (GeneralSecurityException ex) {
            // Security exceptions from creating or loading the store are rethrown as IOException
            // with the original cause.
            throw new IOException(ex);
        }

        if (keyStore != null) {
            try {
                // The factory is initialised with the same passphrase for the private keys, and
                // its managers become the wrapped array.
                KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
                if (factory != null) {
                    factory.init(keyStore, chars);
                    managers = factory.getKeyManagers();
                }
            } catch (GeneralSecurityException ex) {
                throw new IOException(ex);
            }
        }

        // load always passes a null preferred alias, so chooseClientAlias always asks the wrapped
        // managers.
        return (managers != null) ? new ClientCertKeyManager(managers, null) : null;
    }

    private ClientCertKeyManager(@NotNull KeyManager[] managers, @Nullable String preferredAlias) {
        this.managers = managers;
        this.preferredAlias = preferredAlias;
    }

    @Override
    public String[] getClientAliases(String str, Principal[] req) {
        // The first manager returning a non-null alias array wins; if none does, the result is
        // null.
        for (X509KeyManager manager : toX509Managers(managers)) {
            String[] aliases = manager.getClientAliases(str, req);
            if (aliases != null) {
                return aliases;
            }
        }

        return null;
    }

    @Override
    public String chooseClientAlias(String[] req, Principal[] p, Socket sock) {
        // A preferred alias is returned without consulting any wrapped manager.
        if (preferredAlias != null) {
            return preferredAlias;
        }

        for (X509KeyManager manager : toX509Managers(managers)) {
            String alias = manager.chooseClientAlias(req, p, sock);
            if (alias != null) {
                return alias;
            }
        }

        // no alias found: an empty alias is returned instead of null
        return "";
    }

    @Override
    public String[] getServerAliases(String str, Principal[] req) {
        for (X509KeyManager manager : toX509Managers(managers)) {
            String[] aliases = manager.getServerAliases(str, req);
            if (aliases != null) {
                return aliases;
            }
        }

        return null;

    }

    @Override
    public String chooseServerAlias(String str, Principal[] req, Socket sock) {
        // As with client aliases, the first non-null server alias wins, but here no match gives
        // null.
        for (X509KeyManager manager : toX509Managers(managers)) {
            String alias = manager.chooseServerAlias(str, req, sock);
            if (alias != null) {
                return alias;
            }
        }

        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        // The first manager that knows the alias supplies the chain, so a later manager is used
        // only when earlier ones return null; getPrivateKey follows the same rule.
        for (X509KeyManager x509km : toX509Managers(managers)) {
            X509Certificate[] chain = x509km.getCertificateChain(alias);
            if (chain != null) {
                return chain;
            }
        }

        return null;
    }

    @Override
    public PrivateKey getPrivateKey(String str) {
        for (X509KeyManager manager : toX509Managers(managers)) {
            PrivateKey key = manager.getPrivateKey(str);
            if (key != null) {
                return key;
            }
        }

        return null;
    }

    /**
     * Builds a new filtered list on every call. Managers of other types are dropped, so an array
     * with no X509KeyManager makes each lookup return its no-match value.
     */
    private static List<X509KeyManager> toX509Managers(KeyManager[] managers) {
        List<X509KeyManager> result = new ArrayList<>();

        for (KeyManager manager : managers) {
            if (manager instanceof X509KeyManager) {
                result.add((X509KeyManager) manager);
            }
        }

        return result;
    }
}
