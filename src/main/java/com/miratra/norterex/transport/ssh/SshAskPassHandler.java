/*
 * Serves "get-ssh-password" pipe requests: it reads the request id and prompt, has the shared
 * SshAskPassUi ask for that id, and answers "ok" with the typed text, or "cancel" when it gets
 * null.
 */
package com.miratra.norterex.transport.ssh;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SocketChannel;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import norterex.PipeHandler;
import norterex.PipeStreams;

/** Answers {@link SgSshAskPasswordMain}: "ok" and the password typed into the dialog, or "cancel". */
public final class SshAskPassHandler implements PipeHandler {
    private final SshAskPassUi askPassUi;

    public SshAskPassHandler(@NotNull SshAskPassUi askPassUi) {
        this.askPassUi = askPassUi;
    }

    @Override
    @NotNull
    public String getName() {
        return "get-ssh-password";
    }

    @Override
    @NotNull
    public List<String> handle(SocketChannel response, InputStream params) throws IOException {
        // The leading int is read only to move past it, before the id and prompt.
        PipeStreams.readInt(params);
        long id = PipeStreams.readLong(params);
        String prompt = PipeStreams.readString(params);
        String password = askPassUi.requestPassword(id, prompt);
        return password != null ? List.of("ok", password) : List.of("cancel");
    }
}
