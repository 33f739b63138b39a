/*
 * Runs a server on the loopback address, on a port the system picks. The start method launches a
 * daemon thread that accepts connections and serves each one on its own daemon thread. A request's
 * first line names a handler from the map that register fills. That handler reads the rest of the
 * stream, and its reply lines are written back in UTF-8, each ended by a newline. Unknown names
 * get only a warning and no reply. Closing the server channel ends the accept loop.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * The application's localhost server: each connection sends a command name line, the registered handler of that name
 * reads the rest and its reply lines are sent back before the connection closes.
 */
public final class PipeServer {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.pipe");

    private final ServerSocketChannel server;
    private final Map<String, PipeHandler> handlers = new ConcurrentHashMap<>();

    public PipeServer() throws IOException {
        server = ServerSocketChannel.open();
        // Port 0 lets the system choose a free port, which getPort then reports for clients to
        // connect to.
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    }

    public void register(@NotNull PipeHandler handler) {
        // A later handler with the same name replaces the earlier one.
        handlers.put(handler.getName(), handler);
    }

    public int getPort() {
        return server.socket().getLocalPort();
    }

    public void start() {
        Thread thread = new Thread(this::acceptLoop, "pipe-server");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (server.isOpen()) {
            try {
                SocketChannel channel = server.accept();
                Thread thread = new Thread(() -> serve(channel), "pipe-request");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // After close has shut the channel, accept fails as expected, so that failure is
                // not logged and the loop condition then ends the thread.
                if (server.isOpen()) {
                    LOG.error("accepting a connection failed", e);
                }
            }
        }
    }

    private void serve(@NotNull SocketChannel channel) {
        // The try-with-resources block closes the connection in every case, including when the
        // handler throws.
        try (channel) {
            InputStream in = channel.socket().getInputStream();
            String name = PipeStreams.readString(in);
            PipeHandler handler = handlers.get(name);
            if (handler != null) {
                write(channel, handler.handle(channel, in));
            } else {
                LOG.warn("unknown request '" + name + "'");
            }
            // the client closes after the reply; reading its rest first keeps the close from resetting the connection
            channel.shutdownOutput();
            in.transferTo(OutputStream.nullOutputStream());
        } catch (Exception e) {
            LOG.error("request failed", e);
        }
    }

    private static void write(@NotNull SocketChannel channel, @NotNull List<String> reply) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line : reply) {
            text.append(line).append('\n');
        }
        ByteBuffer buffer = ByteBuffer.wrap(text.toString().getBytes(StandardCharsets.UTF_8));
        // A channel write may send only part of the buffer, so it is repeated until nothing
        // remains; the reply ["a", "b"] goes out as the bytes "a\nb\n".
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
    }

    public void close() throws IOException {
        server.close();
    }
}
