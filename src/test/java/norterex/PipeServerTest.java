/*
 * Starts a PipeServer with ping and open-frame handlers and sends it requests through IpcUtils on
 * its port. Ping and open-frame both answer "ok", and open-frame passes its argument to the
 * callback. An unknown command gets an empty answer. close runs in finally so the server stops
 * even if an assertion fails.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PipeServerTest {
    @Test
    void answersPingAndHandsOpenFrameItsArgument() throws Exception {
        PipeServer server = new PipeServer();
        CompletableFuture<String> opened = new CompletableFuture<>();
        server.register(new PingHandler());
        server.register(new OpenFrameCommand(opened::complete));
        server.start();
        try {
            assertEquals(List.of("ok"), IpcUtils.sendRequest(server.getPort(), "ping", 1, new String[0]));
            assertEquals(List.of("ok"), IpcUtils.sendRequest(server.getPort(), "open-frame", 1, new String[]{"/work/repo"}));
            // The callback's result is awaited for at most ten seconds.
            assertEquals("/work/repo", opened.get(10, TimeUnit.SECONDS));
            assertEquals(List.of(), IpcUtils.sendRequest(server.getPort(), "no-such-command", 1, new String[0]));
        } finally {
            server.close();
        }
    }
}
