/*
 * Runs a remote command over an SSH exec channel for one relay client and streams the results back
 * over that client's SocketChannel. connect opens an SshSession whose UserInfo sends password and
 * passphrase prompts to SshAskPassUi under the client id. It then pumps stdout on the calling
 * thread and stderr on a second thread. Both write frames through write, which locks the channel
 * so frames never interleave. An '=' frame with the exit code ends the exchange.
 */
package com.miratra.norterex.transport.ssh;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.UserInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import norterex.Logger;
import norterex.LoggerFactory;

/**
 * The application's side of the SSH relay: runs git's command on the SSH server and sends its output back to
 * {@link SgSshMain} in frames ('o' or 'e', a short length, the bytes) and then '=' and the exit code.
 */
public final class SshPipeTransport {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.transport.ssh");
    /**
     * Exit code reported when connecting fails or the thread is interrupted while waiting.
     */
    private static final int FAILURE = 255;

    private final SshAskPassUi askPassUi;

    public SshPipeTransport(@NotNull SshAskPassUi askPassUi) {
        this.askPassUi = askPassUi;
    }

    public void connect(long clientId, @NotNull String host, @NotNull String port, @NotNull String user, @NotNull String command,
                        @NotNull Map<String, String> env, @NotNull InputStream input, @NotNull SocketChannel response) throws IOException {
        SshSession session = null;
        int exitCode;
        try {
            session = SshSession.open(user, host, Integer.parseInt(port), new AskPassUserInfo(clientId));
            ChannelExec channel = session.openExec();
            channel.setCommand(command);
            env.forEach(channel::setEnv);
            // Passing true keeps input open when the channel closes, so its owner decides when to
            // close it.
            channel.setInputStream(input, true);
            InputStream out = channel.getInputStream();
            InputStream err = channel.getErrStream();
            channel.connect();

            Thread errPump = new Thread(() -> pump(err, 'e', response), "ssh-stderr-" + clientId);
            errPump.start();
            // stdout is pumped here while stderr has its own thread, so neither stream has to wait
            // for the other to be drained.
            pump(out, 'o', response);
            errPump.join();
            // Both streams can reach their end before the channel counts as closed, and the exit
            // status is only set after that, so this polls every 10 ms.
            while (!channel.isClosed()) {
                Thread.sleep(10);
            }
            exitCode = channel.getExitStatus();
            channel.disconnect();
        } catch (JSchException e) {
            LOG.info("SSH connection to " + host + " failed", e);
            byte[] message = ("NorteRex SSH: " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8);
            // The failure text goes to the client as an 'e' frame, so it arrives on the same path
            // as remote stderr.
            writeFrame(response, 'e', message, message.length);
            exitCode = FAILURE;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            exitCode = FAILURE;
        } finally {
            if (session != null) {
                // The session is handed to SshSessionCloser on its own thread, so the exit frame
                // below is written without waiting for the session to be torn down.
                new Thread(new SshSessionCloser(session), "ssh-close-" + clientId).start();
            }
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // The exit frame is a 2-byte char '=' then a 4-byte int, 6 bytes in all.
        data.writeChar('=');
        data.writeInt(exitCode);
        write(response, bytes.toByteArray());
    }

    private static void pump(@NotNull InputStream in, char channel, @NotNull SocketChannel response) {
        byte[] buffer = new byte[8192];
        // Once a write to the client fails, reading goes on but the output is dropped, so the
        // remote stream can still be read to its end.
        boolean relaying = true;
        try {
            for (int read; (read = in.read(buffer)) >= 0; ) {
                if (relaying) {
                    try {
                        writeFrame(response, channel, buffer, read);
                    } catch (IOException e) {
                        LOG.info("SSH relay: client for stream " + channel + " closed", e);
                        relaying = false;
                    }
                }
            }
        } catch (IOException e) {
            LOG.info("SSH relay: stream " + channel + " closed", e);
        }
    }

    private static void writeFrame(@NotNull SocketChannel response, char channel, byte[] buffer, int length) throws IOException {
        // Frame layout: a 2-byte char, a 2-byte length, then the bytes, hence a capacity of length
        // + 4; the 8192-byte reads fit in the signed short.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(length + 4);
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeChar(channel);
        data.writeShort(length);
        data.write(buffer, 0, length);
        write(response, bytes.toByteArray());
    }

    private static void write(@NotNull SocketChannel response, byte[] bytes) throws IOException {
        // Both pumps and connect write to this channel; locking it keeps each frame contiguous,
        // and the loop repeats because a SocketChannel write may send only part of the buffer.
        synchronized (response) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            while (buffer.hasRemaining()) {
                response.write(buffer);
            }
        }
    }

    /** Asks the UI registered for the git command for passwords and passphrases; accepts no unknown host key. */
    private final class AskPassUserInfo implements UserInfo {
        private final long clientId;
        @Nullable
        private String secret;

        AskPassUserInfo(long clientId) {
            this.clientId = clientId;
        }

        @Override
        public String getPassphrase() {
            return secret;
        }

        @Override
        public String getPassword() {
            return secret;
        }

        @Override
        public boolean promptPassword(String message) {
            return ask(message);
        }

        @Override
        public boolean promptPassphrase(String message) {
            return ask(message);
        }

        @Override
        public boolean promptYesNo(String message) {
            // Every yes/no question is only logged and answered no.
            LOG.info(message);
            return false;
        }

        @Override
        public void showMessage(String message) {
            LOG.info(message);
        }

        private boolean ask(String message) {
            try {
                secret = askPassUi.requestPassword(clientId, message);
            } catch (IOException e) {
                // A failed request counts as a cancel: secret becomes null and the prompt returns
                // false.
                secret = null;
            }
            return secret != null;
        }
    }
}
