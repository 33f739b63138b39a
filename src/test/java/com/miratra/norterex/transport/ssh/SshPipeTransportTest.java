/*
 * Checks that a failed SSH connection is relayed by the ssh helper, which runs in a child JVM and
 * reaches SshPipeTransport through the pipe server. The helper must print an error prefixed
 * "NorteRex SSH: " on stderr, write nothing on stdout, and exit with 255, the code ssh uses for
 * its own errors.
 */
package com.miratra.norterex.transport.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import norterex.ErrorReporter;
import norterex.PipeServer;
import norterex.SshPipeHandler;

class SshPipeTransportTest {
    @Test
    void relaysAFailedConnectionAsSshsExitCode() throws Exception {
        int closedPort;
        // Binding port 0 yields a free loopback port; closing the socket at once leaves nothing
        // listening there, so the connection attempt is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        PipeServer server = new PipeServer();
        server.register(new SshPipeHandler(new SshPipeTransport(new NoAskPassUi())));
        server.start();
        try {
            Process ssh = ChildJvm.start(SgSshMain.class,
                    Map.of("norterex_intern_port", String.valueOf(server.getPort()), "norterex_intern_sshId", "3"),
                    "-p", String.valueOf(closedPort), "git@localhost", "git-upload-pack 'repo.git'");
            // Closing the child's stdin gives it end of input, so the helper does not wait for
            // data from git.
            ssh.getOutputStream().close();

            assertTrue(ssh.waitFor(60, TimeUnit.SECONDS));
            String error = new String(ssh.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(error.startsWith("NorteRex SSH: "), error);
            assertEquals("", new String(ssh.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(255, ssh.exitValue());
        } finally {
            server.close();
        }
    }

    /**
     * Askpass stub: every password request gets null, registration does nothing, and no id is ever
     * active.
     */
    private static final class NoAskPassUi implements SshAskPassUi {
        @Override
        public String requestPassword(long id, @NotNull String prompt) {
            return null;
        }

        @Override
        public void register(long id, ErrorReporter errorReporter) {
        }

        @Override
        public void unregister(long id) {
        }

        @Override
        public boolean isActive(long id) {
            return false;
        }
    }
}
