/*
 * Collects logged command lines and git's output and error lines in a bounded deque guarded by
 * this object's monitor, then notifies listeners outside the lock after each change. Views re-read
 * the state on notification: the header label reads the latest command, and updateText copies the
 * lines and renders them with styles. The reading methods of CommandOutput throw, since output
 * here is only written.
 */
package norterex;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The program's workflow log: the git commands its tasks ran (the command lines their commands log) with what git
 * wrote, the latest at the end. Window > Output (OutputPanel) shows it and follows it while open.
 */
public final class OutputHost implements CommandOutput {
    /**
     * Each add past this cap drops the oldest line, so only the latest 10,000 lines are kept and
     * shown.
     */
    private static final int MAX_LINES = 10_000;

    /**
     * command marks a line from log, shown bold with a "> " prefix; error marks a stderr line,
     * shown red.
     */
    private record Line(@NotNull String text, boolean command, boolean error) {
    }

    /**
     * Guarded by this; views read it only through a copy taken under the lock.
     */
    private final ArrayDeque<Line> lines = new ArrayDeque<>();
    /**
     * Copy-on-write lists let listeners be added or removed from any thread, even while a
     * notification is iterating them.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<ErrorReporter>> failureListeners = new CopyOnWriteArrayList<>();
    private final Header header = new Header();
    /**
     * Set by log and cleared by reset, both under the lock.
     */
    @Nullable
    private String latestCommand;

    /** The strip above the output: the latest command line. */
    public final class Header {
        @NotNull
        public Control createControl(@NotNull Composite parent) {
            final Label label = new Label(parent, SWT.NONE);
            label.setFont(Cleanup.getTheme().getHeaderFont());
            // Listeners can run in any thread, so the label change is handed to Cleanup.asyncExec
            // and first checks that the label still exists.
            final Runnable update = () -> Cleanup.asyncExec(() -> {
                if (!label.isDisposed()) {
                    final String command = getLatestCommand();
                    label.setText(command != null ? command : "No command has run yet.");
                    label.requestLayout();
                }
            });
            // Run once right away so the label shows the current command before any new line
            // arrives.
            update.run();
            addListener(update);
            // Removing the listener on dispose stops the log from updating or holding a disposed
            // label.
            label.addListener(SWT.Dispose, e -> removeListener(update));
            return label;
        }
    }

    @NotNull
    public Header getHeader() {
        return header;
    }

    /** Runs (in any thread) when a line is added or the log is cleared. */
    public void addListener(@NotNull Runnable listener) {
        listeners.add(listener);
    }

    public void removeListener(@NotNull Runnable listener) {
        listeners.remove(listener);
    }

    /** Hears the tasks that fail, with the owner of the task's dialogs. */
    public void addFailureListener(@NotNull Consumer<ErrorReporter> listener) {
        failureListeners.add(listener);
    }

    public void removeFailureListener(@NotNull Consumer<ErrorReporter> listener) {
        failureListeners.remove(listener);
    }

    /** A task of the dialog owner failed (LockingTaskRunner). */
    public void commandFailed(@NotNull ErrorReporter owner) {
        // Every registered failure listener is called, in the order added, with the failing task's
        // owner.
        failureListeners.forEach(listener -> listener.accept(owner));
    }

    @Nullable
    public synchronized String getLatestCommand() {
        return latestCommand;
    }

    /** Shows the log in the text, scrolled to its end; the command lines bold, git's error output red. */
    public void updateText(@NotNull StyledText text) {
        final List<Line> copy;
        synchronized (this) {
            // The copy is taken under the lock and rendered outside it, so writers are not blocked
            // while the widget is filled.
            copy = new ArrayList<>(lines);
        }
        final StringBuilder builder = new StringBuilder();
        final List<StyleRange> styles = new ArrayList<>();
        for (Line line : copy) {
            if (line.command() || line.error()) {
                final StyleRange style = new StyleRange();
                // The start is taken before appending and the length excludes the newline; for
                // example after lines "a" and "bc" the next styled line starts at offset 5.
                style.start = builder.length();
                style.length = line.text().length();
                style.fontStyle = line.command() ? SWT.BOLD : SWT.NORMAL;
                // A null foreground keeps the widget's default color, so command lines are only
                // bold.
                style.foreground = line.error() ? text.getDisplay().getSystemColor(SWT.COLOR_RED) : null;
                styles.add(style);
            }
            builder.append(line.text()).append('\n');
        }
        text.setText(builder.toString());
        text.setStyleRanges(styles.toArray(new StyleRange[0]));
        // Scrolls to the last line; the max keeps the index at 0 or above.
        text.setTopIndex(Math.max(0, text.getLineCount() - 1));
    }

    @Override
    public void log(@NotNull String message) {
        synchronized (this) {
            // latestCommand changes before the line is added, so listeners woken by add already
            // read the new command.
            latestCommand = message;
        }
        add(new Line("> " + message, true, false));
    }

    @Override
    public void writeStdout(@NotNull String line) {
        add(new Line(line, false, false));
    }

    @Override
    public void writeStderr(@NotNull String line) {
        add(new Line(line, false, true));
    }

    @Override
    public void write(byte @NotNull [] bytes) {
        // Decoded as UTF-8 and split into lines, each recorded as standard output; a line split
        // across two calls ends up as two lines.
        new String(bytes, StandardCharsets.UTF_8).lines().forEach(this::writeStdout);
    }

    @Override
    public @NotNull OutputChunk readChunk() {
        throw new UnsupportedOperationException("Command output is written, not read.");
    }

    @Override
    public OutputChunk readChunkAt(long offset) {
        throw new UnsupportedOperationException("Command output is written, not read.");
    }

    @Override
    public void reset() {
        synchronized (this) {
            lines.clear();
            latestCommand = null;
        }
        // Listeners run after the lock is released, like in add, so slow listeners do not hold up
        // writers.
        listeners.forEach(Runnable::run);
    }

    private void add(@NotNull Line line) {
        synchronized (this) {
            lines.addLast(line);
            if (lines.size() > MAX_LINES) {
                lines.removeFirst();
            }
        }
        listeners.forEach(Runnable::run);
    }
}
