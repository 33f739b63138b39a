package norterex;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Base of the small programs that git or ssh start and that talk to the running application on localhost. */
public abstract class HelperMain {
    /** The application's port, set by the application in the environment of each git command. */
    public static final String PORT_ENV = "norterex_intern_port";
    /** Where helpers write their logs and copies of the streams; unset means no logs. */
    public static final String LOG_DIR_ENV = "norterex_intern_logDir";

    protected static int getPort() {
        String port = System.getenv(PORT_ENV);
        if (port == null) {
            System.err.println("NorteRex: the environment variable " + PORT_ENV + " is not set.");
            System.exit(-1);
        }
        return Integer.parseInt(port.trim());
    }

    /** The id under which the application knows this invocation, or -1 if the variable is not set. */
    protected static long getId(@NotNull String envName) {
        String id = System.getenv(envName);
        return id != null ? Long.parseLong(id.trim()) : -1;
    }

    /** With a log directory, everything goes to {@code <name>.log} there; without, errors go to standard error. */
    protected static void initLogging(@NotNull String name) throws IOException {
        Path directory = getLogDirectory();
        if (directory == null) {
            LoggerFactory.configure(System.err, LoggerFactory.ERROR);
            return;
        }

        Files.createDirectories(directory);
        LoggerFactory.configure(new PrintStream(Files.newOutputStream(directory.resolve(name + ".log")), true, "UTF-8"), LoggerFactory.DEBUG);
    }

    @Nullable
    protected static Path getLogDirectory() {
        String directory = System.getenv(LOG_DIR_ENV);
        return directory == null || directory.isEmpty() ? null : Paths.get(directory);
    }
}
