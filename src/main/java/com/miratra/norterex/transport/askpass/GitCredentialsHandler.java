/*
 * Serves "git-credentials" pipe requests from the credential helper process. handle reads the
 * request fields in a fixed order, then either updates the shared CredentialStore or, for "get",
 * answers from it or asks the user. A missing username is asked for through a text dialog posted
 * with Cleanup.asyncExec, while the password goes through SshAskPassUi under the request id. Every
 * reply is a list starting with "ok" or "cancel".
 */
package com.miratra.norterex.transport.askpass;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.miratra.norterex.transport.ssh.SshAskPassUi;

import norterex.AbstractInputDialog;
import norterex.Cleanup;
import norterex.PipeHandler;
import norterex.PipeStreams;
import norterex.TextInputDialog;

/**
 * Answers {@link SgCredentialsHelperMain}: for "get" the stored credentials, else the user name (when git has none) and
 * the password the user types ("ok", username, password, or "cancel"); "store" and "erase" keep and drop them.
 */
public final class GitCredentialsHandler implements PipeHandler {
    private final @NotNull SshAskPassUi askPassUi;
    private final @NotNull CredentialStore store;

    public GitCredentialsHandler(@NotNull SshAskPassUi askPassUi, @NotNull CredentialStore store) {
        this.askPassUi = askPassUi;
        this.store = store;
    }

    @Override
    @NotNull
    public String getName() {
        return "git-credentials";
    }

    @Override
    @NotNull
    public List<String> handle(SocketChannel response, InputStream params) throws IOException {
        // The leading int is read only to move past it; the reads below must keep the exact order
        // in which the helper writes its fields.
        PipeStreams.readInt(params);
        final long id = PipeStreams.readLong(params);
        final String action = PipeStreams.readString(params);
        final String protocol = PipeStreams.readString(params);
        final String host = PipeStreams.readString(params);
        final String path = PipeStreams.readString(params);
        String username = PipeStreams.readString(params);
        final String password = PipeStreams.readString(params);
        switch (action) {
            case "store" -> store.store(protocol, host, path, username, password);
            case "erase" -> store.erase(protocol, host, path);
            case "get" -> {
                // A stored entry is used only when git sent no username or the same one, as
                // CredentialStore.get checks; a stored entry under another username still leads to
                // asking the user.
                final String[] stored = store.get(protocol, host, path, username);
                if (stored != null) {
                    return List.of("ok", stored[0], stored[1]);
                }
                if (username.isEmpty()) {
                    username = askUsername(protocol + "://" + host);
                    if (username == null) {
                        return List.of("cancel");
                    }
                }
                final String typed = askPassUi.requestPassword(id, "Password for '" + protocol + "://" + username + "@" + host + "':");
                return typed != null ? List.of("ok", username, typed) : List.of("cancel");
            }
            default -> {
                return List.of("cancel");
            }
        }
        // Reached only by "store" and "erase", which answer "ok" once the store is updated.
        return List.of("ok");
    }

    @Nullable
    private static String askUsername(@NotNull String url) {
        final CompletableFuture<String> answer = new CompletableFuture<>();
        Cleanup.asyncExec(() -> {
            final TextInputDialog dialog = new TextInputDialog("sgCredentialsUser", "Enter User Name", "User name for " + url,
                    "Enter the user name to log in to " + url + " with.", "", false, false, null, "Continue", Cleanup.getErrorReporter());
            dialog.show(result -> answer.complete(result == AbstractInputDialog.OK ? dialog.getText().strip() : null));
        });
        // Blocks the calling thread until the dialog closes: a cancelled dialog yields null, an
        // accepted one the stripped text, which may be empty.
        return answer.join();
    }
}
