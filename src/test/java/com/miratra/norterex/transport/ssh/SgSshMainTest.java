/*
 * Runs the ssh replacement in a child JVM with ssh-style arguments and checks how it relays git's
 * streams through the application's port. A loopback server reads the header lines and git's input
 * until end of stream. It then answers with framed stdout and stderr data and an exit code, which
 * the child must reproduce. Two further runs need no server: a port argument that is no number,
 * and a port where nothing answers. Each ends with exit code 255 and a message on stderr.
 */
package com.miratra.norterex.transport.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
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

class SgSshMainTest {
    @Test
    void relaysGitStreamsThroughTheApplication() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<List<String>> received = CompletableFuture.supplyAsync(() -> answer(server));
            Process ssh = ChildJvm.start(SgSshMain.class,
                    Map.of("norterex_intern_port", String.valueOf(server.getLocalPort()), "norterex_intern_sshId", "42", "GIT_PROTOCOL", "version=2"),
                    "-o", "SendEnv=GIT_PROTOCOL", "-p", "2222", "git@example.com", "git-upload-pack 'repo.git'");
            ssh.getOutputStream().write("want 1234\n".getBytes(StandardCharsets.UTF_8));
            // Closing git's input lets the server's readLine loop reach end of stream; the answer
            // is written only after that.
            ssh.getOutputStream().close();

            assertTrue(ssh.waitFor(60, TimeUnit.SECONDS));
            assertEquals(List.of("ssh", "example.com", "2222", "git", "git-upload-pack 'repo.git'", "1", "GIT_PROTOCOL = version=2", "42", "want 1234"),
                    received.get(60, TimeUnit.SECONDS));
            assertEquals("pack data", new String(ssh.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            assertEquals("remote: counting", new String(ssh.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(3, ssh.exitValue());
        }
    }

    @Test
    void refusesAPortThatIsNoNumber() throws Exception {
        Process ssh = ChildJvm.start(SgSshMain.class, Map.of("norterex_intern_port", "1", "norterex_intern_sshId", "1"),
                "-p", "22x", "example.com", "git-upload-pack 'repo.git'");
        ssh.getOutputStream().close();

        assertTrue(ssh.waitFor(60, TimeUnit.SECONDS));
        assertEquals(255, ssh.exitValue());
        String error = new String(ssh.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(error.contains("The port-part of the URL '22x' can't be processed."), error);
    }

    @Test
    void saysWhyTheApplicationCantBeReached() throws Exception {
        Process ssh = ChildJvm.start(SgSshMain.class, Map.of("norterex_intern_port", "1", "norterex_intern_sshId", "1"),
                "example.com", "git-upload-pack 'repo.git'");
        ssh.getOutputStream().close();

        assertTrue(ssh.waitFor(60, TimeUnit.SECONDS));
        assertEquals(255, ssh.exitValue());
        String error = new String(ssh.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(error.contains("Connection refused"), error);
    }

    /** Reads the header and git's input as the application does, then answers with framed output and an exit code. */
    private static List<String> answer(ServerSocket server) {
        try (Socket socket = server.accept()) {
            InputStream in = socket.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            List<String> lines = new ArrayList<>();
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
            }
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            frame(out, 'o', "pack data");
            frame(out, 'e', "remote: counting");
            // After the frames, a '=' char and a 4-byte int carry the exit code, here 3, which the
            // child exits with.
            out.writeChar('=');
            out.writeInt(3);
            out.flush();
            return lines;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes one frame: the channel as a 2-byte char, the length as a 2-byte short, then the UTF-8
     * bytes; 'pack data' gives 2 + 2 + 9 = 13 bytes. 'o' frames reach the child's stdout and 'e'
     * frames its stderr.
     */
    private static void frame(DataOutputStream out, char channel, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeChar(channel);
        out.writeShort(bytes.length);
        out.write(bytes);
    }
}
