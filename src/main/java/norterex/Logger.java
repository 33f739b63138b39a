/*
 * Formats and writes log lines for one named channel. Every level method goes through log, which
 * checks the level against LoggerFactory's shared minimum, builds one line of timestamp, level
 * name, thread and channel name, adds any stack trace, and hands the whole text to
 * LoggerFactory.write. The trace and debug supplier overloads build their message only after the
 * level check.
 */
package norterex;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A named log channel; what it lets through and where it writes is set in {@link LoggerFactory}. */
public final class Logger {
    private final String name;

    Logger(@NotNull String name) {
        this.name = name;
    }

    public boolean isTraceEnabled() {
        // The level check is shared by all loggers; the channel name plays no part in it.
        return LoggerFactory.isEnabled(LoggerFactory.TRACE);
    }

    public boolean isDebugEnabled() {
        return LoggerFactory.isEnabled(LoggerFactory.DEBUG);
    }

    public boolean isInfoEnabled() {
        return LoggerFactory.isEnabled(LoggerFactory.INFO);
    }

    public void trace(String message) {
        log(LoggerFactory.TRACE, message, null);
    }

    /** Builds the message only if trace lines are written. */
    public void trace(@NotNull Supplier<String> message) {
        if (isTraceEnabled()) {
            trace(message.get());
        }
    }

    public void debug(String message) {
        log(LoggerFactory.DEBUG, message, null);
    }

    public void debug(String message, @Nullable Throwable throwable) {
        log(LoggerFactory.DEBUG, message, throwable);
    }

    public void debug(@NotNull Supplier<String> message) {
        if (isDebugEnabled()) {
            debug(message.get());
        }
    }

    public void info(String message) {
        log(LoggerFactory.INFO, message, null);
    }

    public void info(String message, @Nullable Throwable throwable) {
        log(LoggerFactory.INFO, message, throwable);
    }

    public void warn(String message) {
        log(LoggerFactory.WARN, message, null);
    }

    public void warn(String message, @Nullable Throwable throwable) {
        log(LoggerFactory.WARN, message, throwable);
    }

    public void error(String message) {
        log(LoggerFactory.ERROR, message, null);
    }

    public void error(@NotNull Throwable throwable) {
        // A throwable without a message logs the text "null", since String.valueOf turns a null
        // message into that.
        log(LoggerFactory.ERROR, String.valueOf(throwable.getMessage()), throwable);
    }

    public void error(String message, @Nullable Throwable throwable) {
        log(LoggerFactory.ERROR, message, throwable);
    }

    public void error(@NotNull Supplier<String> message, @Nullable Throwable throwable) {
        // This overload builds the message before log checks the level, so the supplier runs even
        // when error lines are not written.
        error(message.get(), throwable);
    }

    private void log(int level, String message, @Nullable Throwable throwable) {
        if (!LoggerFactory.isEnabled(level)) {
            return;
        }

        // Line and stack trace are gathered in a buffer first so one write call prints them
        // together, and since write locks the stream, lines from other threads cannot land between
        // them.
        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        writer.println(LocalDateTime.now() + " " + LoggerFactory.LEVEL_NAMES[level] + " [" + Thread.currentThread().getName() + "] " + name + ": " + message);
        if (throwable != null) {
            throwable.printStackTrace(writer);
        }
        writer.flush();
        LoggerFactory.write(text.toString());
    }
}
