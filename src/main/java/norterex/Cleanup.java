package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.HTMLTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The UI-thread hub: thread checks, running code on the UI thread for an owner that may be
 * disposed meanwhile, the clipboard, the windows' shells and dialog owners, and the shared fonts
 * and images, all released by {@link #runAll()} at exit.
 */
public final class Cleanup {
    private static final Logger log = LoggerFactory.getLogger("q.edt");

    private static final ShellRegistry shellRegistry = new ShellRegistry();
    private static final ShellTrackers shellTrackers = new ShellTrackers();
    private static Theme theme;
    // the display of the UI thread last seen
    private static volatile Display display;

    private Cleanup() {
    }

    /**
     * The UI thread's display. A worker asking after it was disposed (its window closed) gets it disposed, unless a UI
     * thread runs another by now, instead of a display of its own (as Display.getDefault makes), which no later window
     * could run beside.
     */
    @NotNull
    public static Display getDisplay() {
        Display found = Display.getCurrent();
        if (found == null && (display == null || display.isDisposed())) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                found = found != null ? found : Display.findDisplay(thread);
            }
        }
        if (found != null) {
            display = found;
        }
        return display != null ? display : Display.getDefault();
    }

    public static boolean isSwtThread() {
        final Display display = Display.getCurrent();
        return display != null && !display.isDisposed();
    }

    public static void assertEdt() {
        if (!isSwtThread()) {
            log.error("must be called on the UI thread", new IllegalStateException(Thread.currentThread().getName()));
        }
    }

    public static void assertNotUiThread() {
        if (isSwtThread()) {
            log.error("must not be called on the UI thread", new IllegalStateException(Thread.currentThread().getName()));
        }
    }

    /** Runs later on the UI thread. */
    public static void asyncExec(@NotNull Runnable runnable) {
        asyncExec(runnable, null);
    }

    /**
     * Runs later on the UI thread unless the owner (a widget, window or other disposable) is
     * disposed by then; an executor as owner runs it itself.
     */
    public static void asyncExec(@NotNull Runnable runnable, @Nullable Object owner) {
        if (owner instanceof Executor executor && !(owner instanceof EdtExecutor)) {
            executor.execute(runnable);
            return;
        }
        final Display display = getDisplay();
        if (display.isDisposed()) {
            return;
        }
        display.asyncExec(() -> runSafely(runnable, owner));
    }

    public static void invokeDelayed(int millis, @NotNull Runnable runnable) {
        asyncExec(() -> getDisplay().timerExec(millis, () -> runSafely(runnable, null)));
    }

    /** Runs on the UI thread and waits for it. */
    public static void syncExec(@NotNull Runnable runnable, @Nullable Object owner) {
        call(() -> {
            runnable.run();
            return null;
        }, owner);
    }

    public static void call(@NotNull Runnable runnable, @Nullable Object owner) {
        syncExec(runnable, owner);
    }

    /** Computes a value on the UI thread and waits for it; null if the owner is disposed. */
    @Nullable
    public static <T> T call(@NotNull Supplier<T> supplier, @Nullable Object owner) {
        if (isSwtThread()) {
            return isDisposed(owner) ? null : supplier.get();
        }
        final AtomicReference<T> result = new AtomicReference<>();
        final AtomicReference<RuntimeException> failure = new AtomicReference<>();
        final Display display = getDisplay();
        if (display.isDisposed()) {
            return null;
        }
        display.syncExec(() -> {
            if (isDisposed(owner)) {
                return;
            }
            try {
                result.set(supplier.get());
            } catch (RuntimeException e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** Runs now unless the owner is disposed; a failure is reported instead of thrown. */
    public static void runSafely(@NotNull Runnable runnable, @Nullable Object owner) {
        if (isDisposed(owner)) {
            return;
        }
        try {
            runnable.run();
        } catch (RuntimeException e) {
            ErrorReporter.report(e);
        }
    }

    /** Computes a value now; a failure is logged and gives null. */
    @Nullable
    public static <T> T runSafely(@NotNull Supplier<T> supplier) {
        try {
            return supplier.get();
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    static boolean isDisposed(@Nullable Object owner) {
        if (owner instanceof Widget widget) {
            return widget.isDisposed();
        }
        if (owner instanceof EdtExecutor executor) {
            return executor.isDisposed();
        }
        if (owner instanceof DisposableTarget target) {
            return target.isDisposed();
        }
        if (owner instanceof Display display) {
            return display.isDisposed();
        }
        return false;
    }

    public static void beep() {
        getDisplay().beep();
    }

    public static void copyToClipboard(@NotNull String text) {
        copyToClipboard(text, null);
    }

    /** Copies the text, and the same as HTML for applications that take it. */
    public static void copyToClipboard(@NotNull String text, @Nullable String html) {
        assertEdt();
        if (text.isEmpty()) {
            // nothing to copy (e.g. the relative path of the repository itself); SWT refuses empty text
            return;
        }
        final Clipboard clipboard = new Clipboard(getDisplay());
        try {
            if (html != null) {
                clipboard.setContents(new Object[]{text, html}, new Transfer[]{TextTransfer.getInstance(), HTMLTransfer.getInstance()});
            } else {
                clipboard.setContents(new Object[]{text}, new Transfer[]{TextTransfer.getInstance()});
            }
        } finally {
            clipboard.dispose();
        }
    }

    @NotNull
    public static ShellRegistry getShellRegistry() {
        return shellRegistry;
    }

    @NotNull
    public static ShellTrackers getShellTrackers() {
        return shellTrackers;
    }

    /** The dialog owner of the active window, else of the last window opened. */
    @NotNull
    public static ErrorReporter getErrorReporter() {
        return shellTrackers.find(ShellHistory.getActiveShell());
    }

    @NotNull
    public static synchronized Theme getTheme() {
        if (theme == null) {
            theme = new Theme(getDisplay());
        }
        return theme;
    }

    /** At exit: closes the registered windows and releases the shared fonts and images. */
    public static void runAll() {
        final Display display = getDisplay();
        if (display.isDisposed()) {
            return;
        }
        call(() -> {
            shellRegistry.closeAll();
            ImageRegistry.getInstance().dispose();
            synchronized (Cleanup.class) {
                if (theme != null) {
                    theme.dispose();
                    theme = null;
                }
            }
        }, null);
    }

    /** The shells of the application's windows. */
    public static final class ShellRegistry {
        private final List<Shell> shells = new ArrayList<>();

        public void register(@NotNull Shell shell) {
            assertEdt();
            shells.add(shell);
            shell.addListener(SWT.Dispose, e -> shells.remove(shell));
        }

        void closeAll() {
            for (Shell shell : new ArrayList<>(shells)) {
                if (!shell.isDisposed()) {
                    shell.dispose();
                }
            }
        }
    }

    /** One dialog owner for each window shell. */
    public static final class ShellTrackers {
        private final List<ShellTracker> trackers = new ArrayList<>();

        @NotNull
        public ErrorReporter create(@NotNull Shell shell) {
            final ShellTracker tracker = new ShellTracker(shell);
            synchronized (trackers) {
                trackers.add(tracker);
            }
            return tracker;
        }

        /** Drops the owners of closed windows before another one opens. */
        public void prepareOpen() {
            synchronized (trackers) {
                trackers.removeIf(t -> t.shell.isDisposed());
            }
        }

        @NotNull
        ErrorReporter find(@Nullable Shell active) {
            synchronized (trackers) {
                for (Shell s = active; s != null && !s.isDisposed(); s = s.getParent() instanceof Shell p ? p : null) {
                    for (ShellTracker tracker : trackers) {
                        if (tracker.shell == s) {
                            return tracker;
                        }
                    }
                }
                for (int i = trackers.size() - 1; i >= 0; i--) {
                    if (!trackers.get(i).shell.isDisposed()) {
                        return trackers.get(i);
                    }
                }
            }
            return new ShellTracker(null);
        }
    }

    private static final class ShellTracker implements ErrorReporter {
        private final Shell shell;
        private final List<WindowHandle> children = new ArrayList<>();

        ShellTracker(@Nullable Shell shell) {
            this.shell = shell;
        }

        @Nullable
        @Override
        public Shell getShell() {
            return shell == null || shell.isDisposed() ? null : shell;
        }

        @Override
        public boolean canShowDialogs() {
            return shell == null || !shell.isDisposed();
        }

        @Override
        public boolean register(@NotNull WindowHandle window) {
            if (!canShowDialogs()) {
                return false;
            }
            children.add(window);
            return true;
        }

        @Override
        public void unregister(@NotNull WindowHandle window) {
            children.remove(window);
        }

        @Nullable
        @Override
        public Shell getActiveChildShell() {
            for (int i = children.size() - 1; i >= 0; i--) {
                final Shell child = children.get(i).getShell();
                if (child != null && !child.isDisposed() && child.isVisible()) {
                    return child;
                }
            }
            return null;
        }
    }

    /** The shared fonts and the few colours that labels take from the theme. */
    public static final class Theme {
        private final Display display;
        private final List<Font> fonts = new ArrayList<>();
        private final Map<String, Font> sizedFonts = new HashMap<>();
        private Font textFont;
        private Font headerFont;
        private Font titleFont;
        private Font noteFont;
        private Font smallFont;

        Theme(@NotNull Display display) {
            this.display = display;
        }

        @NotNull
        public Font getFont() {
            return display.getSystemFont();
        }

        @NotNull
        public Font getLabelFont() {
            return getFont();
        }

        @NotNull
        public Font getHeaderFont() {
            if (headerFont == null) {
                headerFont = derive(getFont(), SWT.BOLD, 0, null);
            }
            return headerFont;
        }

        @NotNull
        public Font getTitleFont() {
            if (titleFont == null) {
                titleFont = derive(getFont(), SWT.BOLD, 2, null);
            }
            return titleFont;
        }

        @NotNull
        public Font getNoteFont() {
            if (noteFont == null) {
                noteFont = derive(getFont(), SWT.ITALIC, 0, null);
            }
            return noteFont;
        }

        @NotNull
        public Font getSmallFont() {
            if (smallFont == null) {
                smallFont = derive(getFont(), SWT.NORMAL, -1, null);
            }
            return smallFont;
        }

        /** The normal or monospaced font with the given style, grown by the given points. */
        @NotNull
        public Font getFont(boolean code, int style, int grow) {
            return sizedFonts.computeIfAbsent(code + ":" + style + ":" + grow,
                key -> derive(code ? getTextFont() : getFont(), style, grow, null));
        }

        /** The monospaced font of text and output views. */
        @NotNull
        public Font getTextFont() {
            if (textFont == null) {
                final String name = Platform.isWindows() ? "Consolas" : Platform.isMac() ? "Menlo" : "Monospace";
                textFont = derive(getFont(), SWT.NORMAL, 0, name);
            }
            return textFont;
        }

        @NotNull
        public Font getOutputFont() {
            return getTextFont();
        }

        public void apply(@NotNull StyledText text) {
            text.setFont(getTextFont());
        }

        @NotNull
        public Color infoColor() {
            return themeColor("info", SWT.COLOR_DARK_BLUE);
        }

        @NotNull
        public Color subtleColor() {
            return themeColor("subtle", SWT.COLOR_WIDGET_DARK_SHADOW);
        }

        @NotNull
        private Color themeColor(@NotNull String key, int fallback) {
            final Color color = display.getData("colorTheme") instanceof ThemeProvider theme ? theme.getColor(key) : null;
            return color != null ? color : display.getSystemColor(fallback);
        }

        @NotNull
        private Font derive(@NotNull Font base, int style, int grow, @Nullable String name) {
            final FontData[] data = base.getFontData();
            for (FontData d : data) {
                d.setStyle(d.getStyle() | style);
                d.setHeight(d.getHeight() + grow);
                if (name != null) {
                    d.setName(name);
                }
            }
            final Font font = new Font(display, data);
            fonts.add(font);
            return font;
        }

        void dispose() {
            for (Font font : fonts) {
                font.dispose();
            }
            fonts.clear();
            sizedFonts.clear();
        }
    }
}
