/*
 * Runs the ssh password helper in a child JVM and checks its output and exit code. The
 * application's port and a prompt id go in its environment, and the prompt is its argument. A
 * loopback server socket reads the helper's request lines and writes a fixed reply. An ok line
 * with a password is printed and exits 0, an empty reply exits 1, and a prompt that asks for no
 * password exits 1 with nothing printed.
 */
package com.miratra.norterex.transport.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SgSshAskPasswordMainTest {
    @Test
    void printsThePasswordTheApplicationAnswers() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The reply runs on another thread because accept blocks while this thread starts the
            // child and waits for it; the lines it got come back through the future.
            CompletableFuture<List<String>> received = CompletableFuture.supplyAsync(() -> answer(server, "ok\ns3cret\n"));
            Process askPass = ChildJvm.start(SgSshAskPasswordMain.class,
                    Map.of("norterex_intern_port", String.valueOf(server.getLocalPort()), "norterex_intern_sshAskPassId", "7"),
                    "git@example.com's password: ");

            assertTrue(askPass.waitFor(60, TimeUnit.SECONDS));
            assertEquals(List.of("get-ssh-password", "1", "7", "git@example.com's password: "), received.get(60, TimeUnit.SECONDS));
            assertEquals("s3cret", new String(askPass.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
            assertEquals(0, askPass.exitValue());
        }
    }

    @Test
    void answersNoOtherPrompt() throws Exception {
        // No test server listens on port 1 here, so the expected exit 1 and empty output come
        // without any reply.
        Process askPass = ChildJvm.start(SgSshAskPasswordMain.class, Map.of("norterex_intern_port", "1", "norterex_intern_sshAskPassId", "7"),
                "Are you sure you want to continue connecting (yes/no)?");

        assertTrue(askPass.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, askPass.exitValue());
        assertEquals("", new String(askPass.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void exitsWith1WhenTheApplicationKnowsNoSuchPrompt() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture.supplyAsync(() -> answer(server, ""));
            Process askPass = ChildJvm.start(SgSshAskPasswordMain.class,
                    Map.of("norterex_intern_port", String.valueOf(server.getLocalPort()), "norterex_intern_sshAskPassId", "99"), "Password: ");

            assertTrue(askPass.waitFor(60, TimeUnit.SECONDS));
            assertEquals(1, askPass.exitValue());
        }
    }

    /**
     * Reads until end of stream, so the helper must finish sending before the reply is written;
     * checked exceptions are wrapped because supplyAsync takes a Supplier.
     */
    private static List<String> answer(ServerSocket server, String reply) {
        try (Socket socket = server.accept()) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            List<String> lines = new ArrayList<>();
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
            }
            OutputStream out = socket.getOutputStream();
            out.write(reply.getBytes(StandardCharsets.UTF_8));
            out.flush();
            return lines;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
