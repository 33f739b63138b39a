package com.miratra.norterex.transport.askpass;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The credentials git stored through the program's helper, by protocol, host and path, while the program runs. */
public final class CredentialStore {
    private final Map<String, String[]> credentials = new HashMap<>();

    /** The stored username and password for the place (and the username, if git knows it already), else null. */
    @Nullable
    public synchronized String[] get(@NotNull String protocol, @NotNull String host, @NotNull String path, @NotNull String username) {
        final String[] stored = credentials.get(key(protocol, host, path));
        return stored != null && (username.isEmpty() || username.equals(stored[0])) ? stored : null;
    }

    public synchronized void store(@NotNull String protocol, @NotNull String host, @NotNull String path, @NotNull String username,
                                   @NotNull String password) {
        credentials.put(key(protocol, host, path), new String[]{username, password});
    }

    public synchronized void erase(@NotNull String protocol, @NotNull String host, @NotNull String path) {
        credentials.remove(key(protocol, host, path));
    }

    @NotNull
    private static String key(@NotNull String protocol, @NotNull String host, @NotNull String path) {
        return protocol + "://" + host + "/" + path;
    }
}
