package norterex;

import java.io.PrintStream;

import org.jetbrains.annotations.NotNull;

/** Creates the loggers and holds the one output they share: a minimum level and a stream (standard error unless set). */
public final class LoggerFactory {
    static final int TRACE = 0;
    static final int DEBUG = 1;
    static final int INFO = 2;
    static final int WARN = 3;
    static final int ERROR = 4;
    static final String[] LEVEL_NAMES = {"TRACE", "DEBUG", "INFO", "WARN", "ERROR"};

    private static volatile int minLevel = WARN;
    private static volatile PrintStream output = System.err;

    private LoggerFactory() {
    }

    @NotNull
    public static Logger getLogger(@NotNull String name) {
        return new Logger(name);
    }

    /** Sends all log lines at or above {@code level} to {@code stream}. */
    static void configure(@NotNull PrintStream stream, int level) {
        output = stream;
        minLevel = level;
    }

    static boolean isEnabled(int level) {
        return level >= minLevel;
    }

    static void write(String text) {
        PrintStream stream = output;
        synchronized (stream) {
            stream.print(text);
            stream.flush();
        }
    }
}
