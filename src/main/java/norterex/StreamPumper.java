package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;

/** Reads a started process's output stream to its end, so the process never blocks on it, and logs each line under the stream's name. */
public final class StreamPumper implements Runnable {
    private static final Logger log = LoggerFactory.getLogger("norterex.updater");

    @NotNull
    private final String name;
    @NotNull
    private final InputStream in;

    public StreamPumper(@NotNull String name, @NotNull InputStream in) {
        this.name = name;
        this.in = in;
    }

    @Override
    public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                log.info(name + ": " + line);
            }
        }
        catch (IOException e) {
            log.warn(name + ": " + e.getMessage());
        }
    }
}
