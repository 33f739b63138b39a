package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The client side of the application's localhost channel: requests are lines of UTF-8 text. */
public final class IpcUtils {
    private IpcUtils() {
    }

    @NotNull
    public static Socket connect(int port) throws IOException {
        return new Socket(InetAddress.getLoopbackAddress(), port);
    }

    public static void writeLine(@NotNull String line, @NotNull OutputStream stream) throws IOException {
        stream.write((line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the command name, the protocol version and the arguments, a line each, and returns the reply's lines. */
    @NotNull
    public static List<String> sendRequest(int port, @NotNull String command, int version, @NotNull String[] args) throws IOException {
        try (Socket socket = connect(port)) {
            OutputStream out = socket.getOutputStream();
            writeLine(command, out);
            writeLine(String.valueOf(version), out);
            for (String arg : args) {
                writeLine(arg, out);
            }
            out.flush();
            socket.shutdownOutput();

            List<String> reply = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                reply.add(line);
            }
            return reply;
        }
    }

    /** Copies until the end of {@code in}, flushing after each chunk. */
    public static void copy(@NotNull InputStream in, @NotNull OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) >= 0; ) {
            out.write(buffer, 0, read);
            out.flush();
        }
    }
}
