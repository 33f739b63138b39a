/*
 * Wraps an SWT Shell as an application window. The constructor creates a resizable, titled shell,
 * routes seven shell event types into one handler, caps the shell's minimum size to the primary
 * work area, and registers the shell with the shell registry and trackers. Subclasses fill the
 * shell through configureShell and afterShellCreated, which initialize runs once, and then call
 * show or open. Closing a window that has been shown goes through onCloseRequested, whose default
 * disposes the window. Static helpers register the maximize, minimize and full-screen actions per
 * platform, and tasks from the create methods are restarted together after a resize.
 */
package norterex;

import com.miratra.norterex.Application;
import com.miratra.q.core.prop.BooleanProp;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractWindow implements EdtExecutor {

	/**
	 * True on Windows and macOS, and on Linux unless Platform reports i3 as the window manager.
	 * For example, Linux with i3 gives false, so every full-screen menu entry and registration
	 * below is left out.
	 */
	public static final boolean fullScreenSupported;

	/**
	 * Read on each open. When true, every opened window is forced active even if open was called
	 * with false.
	 */
	private static final BooleanProp forceActiveProp = new ForceActiveProp();

	static {
		boolean sup = false;
		if (Platform.isWindows() || Platform.isMacOS()) {
			sup = true;
		}
		if (Platform.isLinux()) {
			if (!"i3".equals((Platform.getWindowManager()))) {
				sup = true;
			}
		}
		fullScreenSupported = sup;
	}

	@Override
	public String toString() {
		return title + " (" + this.getClass().getName()
				+ DebugNames.idSuffix(shell) + ")";
	}

	/**
	 * Adds the full-screen action between separators, and only on macOS. Other platforms get it
	 * from addWindowButtons instead.
	 */
	public static void addFullScreenMenu(@NotNull Menu2 menu, @NotNull MenuFactory menuFactory, MenuContext mc) {
		if (Platform.isMacOS() && fullScreenSupported) {
			menu.addSeparator();
			menu.addAction(fullScreenAction, mc, menuFactory);
			menu.addSeparator();
		}
	}

	/**
	 * The macOS counterpart of the full-screen registration in addWindowMenu, bound to
	 * Command+Ctrl+F.
	 */
	public static void addFullScreenMenuItem(@NotNull ActionRegistry ar) {
		if (Platform.isMacOS() && fullScreenSupported) {
			ar.register(fullScreenAction, "Enter Full Screen").setShortcut(SWT.COMMAND | SWT.CTRL, 'F');
		}
	}

	/**
	 * Maximize and minimize are always added. Full screen is added here only off macOS, the
	 * opposite condition from addFullScreenMenu, so calling both never adds it twice.
	 */
	public static void addWindowButtons(@NotNull Menu2 menu, @NotNull MenuFactory menuFactory, @NotNull MenuContext mc) {
		menu.addSeparator();
		menu.addAction(maximizeAction, mc, menuFactory);
		menu.addAction(minimizeAction, mc, menuFactory);
		if (!Platform.isMacOS() && fullScreenSupported) {
			menu.addAction(fullScreenAction, mc, menuFactory);
		}
		menu.addSeparator();
	}

	/**
	 * Minimize gets Command+M only on macOS. Off macOS, full screen is registered with two
	 * shortcuts, F11 without a modifier and Command+Ctrl+F, when supported. On macOS it is left to
	 * addFullScreenMenuItem.
	 */
	public static void addWindowMenu(@NotNull ActionRegistry ar) {
		ar.register(maximizeAction, maximizeLabel);

		if (Platform.isMacOS()) {
			ar.register(minimizeAction, "Minimize").setShortcut(SWT.COMMAND, 'M');
		} else {
			ar.register(minimizeAction, "Minimize");
			if (fullScreenSupported) {
				ar.register(fullScreenAction, "Full Screen").setShortcuts(0, SWT.F11, SWT.COMMAND | SWT.CTRL, 'F');
			}
		}
	}

	static final Logger log = LoggerFactory.getLogger("q.frame");

	public static final Event2 windowCloseAction = Event2.of("window-close");

	public static final Event2 windowOrFileCloseAction = Event2.of("window-or-file-close");

	public static final Event2 fullScreenAction = Event2.of("window-fullScreen");

	public static final Event2 maximizeAction = Event2.of("window-maximize");

	public static final Event2 minimizeAction = Event2.of("window-minimize");

	/**
	 * The label registered for maximizeAction, using the macOS term on that platform.
	 */
	static final String maximizeLabel = Platform.isMacOS() ? "Zoom" : "Maximize";

	/**
	 * A raw list of WindowListener objects, cast back when iterated in handleEvent. Duplicates are
	 * kept and notified once per entry.
	 */
	private final Collection listeners;

	final Shell shell;

	private final ErrorReporter shellTracker;

	/**
	 * Replaced through setResources. It starts as a NoOpAction, so release and dispose always have
	 * a target.
	 */
	private Action2 resources;

	/**
	 * Non-null while a resize restart is queued. It collapses a burst of Resize events into one
	 * queued run.
	 */
	private Runnable pendingUpdate;

	/**
	 * Each of these three fields holds the last task made by the matching create method. Each
	 * create call replaces the previous reference, and only these referenced tasks are restarted
	 * after a resize.
	 */
	private RestartableTask idleTimer;

	private RestartableTask refreshTask;

	private RestartableTask updateTask;

	private String title;

	/**
	 * Set after the first initialize, so configureShell and afterShellCreated run only once.
	 */
	private boolean initialized;

	/**
	 * True from the Show event until Dispose. Close events arriving while it is false are left to
	 * the shell's default handling.
	 */
	private boolean opened;

	private boolean disposed;

	/**
	 * Set by applyBounds when neither full screen nor maximized applies. Open clears it first, so
	 * after shell.open it is true only if applyBounds ran during that call.
	 */
	private boolean sizeAdjusted;

	/**
	 * Cleared by disableTitleSuffix to make setTitle use the bare title.
	 */
	private boolean useTitleSuffix;

	protected abstract void configureShell(@NotNull Shell shell);

	/**
	 * Builds the value stored under the shell data key norterex.wndKey: the window prefix of UiKey
	 * followed by the string converted with Strings.toKey.
	 */
	public static String getWindowKey(@NotNull String s) {
		return UiKey.window.getPrefix() + Strings.toKey(s);
	}

	/**
	 * Must run on the SWT thread. The title registry sees the window as untitled until setTitle is
	 * called, and a null key leaves the shell without a window key.
	 */
	protected AbstractWindow(@NotNull Display display, @Nullable String key) {
		this.listeners = new ArrayList();
		this.resources = new NoOpAction();
		this.useTitleSuffix = true;

		Cleanup.assertEdt();
		this.shell = new Shell(display, SWT.RESIZE | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.CLOSE);
		WindowTitleRegistry.update("untitled", this, this.shell);

		// One listener instance serves all seven event types, and handleEvent dispatches on the
		// event type.
		final Listener listener = e -> handleEvent(e);
		this.shell.addListener(SWT.Activate, listener);
		this.shell.addListener(SWT.Close, listener);
		this.shell.addListener(SWT.Deactivate, listener);
		this.shell.addListener(SWT.Dispose, listener);
		this.shell.addListener(SWT.Move, listener);
		this.shell.addListener(SWT.Resize, listener);
		this.shell.addListener(SWT.Show, listener);

		// The default minimum size may shrink here to fit the screen.
		limitMinimumSize(WindowDefaults.getMinimumSize());

		Cleanup.getShellRegistry().register(this.shell);
		this.shellTracker = Cleanup.getShellTrackers().create(this.shell);

		if (key != null) {
			this.shell.setData("norterex.wndKey", getWindowKey(key));
		}
	}

	@Override
	public final boolean isDisposed() {
		return disposed;
	}

	/*
	 Protected methods...................................................
	*/

	protected final void setResources(@NotNull Action2 resources) {
		this.resources = resources;
	}

	public final Shell getShell() {
		return this.shell;
	}

	/*
	Public methods............................................................
	*/

	@NotNull
	public final ErrorReporter getShellTracker() {
		return this.shellTracker;
	}

	protected Point getDefaultSize() {
		return WidgetUtil.getPreferredSize(this.shell);
	}

	public final boolean isVisible() {
		return this.shell.isVisible();
	}

	/*
	Shell access........................................................
	*/

	public final void setModified(boolean b) {
		this.shell.setModified(b);
	}

	/**
	 * Off the SWT thread it returns a fixed message without touching the shell. Once the shell is
	 * disposed, it returns a marker with the last title passed to setTitle.
	 */
	public final String getTitleText() {
		if (!Cleanup.isSwtThread()) {
			return "must not be accessed from non-SWT thread";
		}
		if (this.shell.isDisposed()) {
			return "*** disposed *** ("
					+ this.title
					+ ")";
		}
		return this.shell.getText();
	}

	public void setTitle(String title) {
		this.title = title;
		WindowTitleRegistry.update(title, this, this.shell);
		// With the suffix enabled, the shell text is formatted by Application.formatTitle. The
		// registry always receives the bare title.
		this.shell.setText(useTitleSuffix ? Application.formatTitle(title, UiKey.windowTitle, this.shell) : title);
	}

	public final boolean isMinimized() {
		return this.shell.getMinimized();
	}

	public final void setMinimized(boolean minimized) {
		this.shell.setMinimized(minimized);
	}

	/**
	 * Unminimizes first so that activate works on a visible shell.
	 */
	public void restore() {
		setMinimized(false);
		activate();
	}

	public final void show() {
		open(false);
	}

	/**
	 * Requires a window that is neither disposed nor visible. On Linux, if applyBounds requested
	 * plain bounds while the shell was opening, any maximized state present afterwards is cleared.
	 */
	public final void open(boolean forceActive) {
		Check.check( !this.disposed);
		Check.check( !this.shell.isVisible());

		Cleanup.getShellTrackers().prepareOpen();
		this.sizeAdjusted = false;
		this.shell.open();
		if (Platform.isLinux() && this.sizeAdjusted) {
			if (this.shell.getMaximized()) {
				this.shell.setMaximized(false);
			}
		}

		if (forceActive || forceActiveProp.get()) {
			log.debug("Forcing shell '" + title + "' to become active");
			this.shell.forceActive();
		}
	}

	/*
	Timer and tasks...................................................
	*/

	public final WindowTask createHelper() {
		return new HelperTask(this);
	}

	/**
	 * A repeating task that is started at once.
	 */
	public final WindowTask createIdleTask() {
		idleTimer = new IdleTask(this);
		idleTimer.setRepeating(true);
		idleTimer.restart();
		return idleTimer;
	}

	/**
	 * Started at once but not set repeating, unlike the idle task.
	 */
	public final WindowTask createDeferredTask() {
		refreshTask = new DeferredTask(this);
		refreshTask.restart();
		return refreshTask;
	}

	/**
	 * Not started here; restarting is left to the caller and to resize handling.
	 */
	public final WindowTask createPollTask() {
		updateTask = new PollTask(this);
		return updateTask;
	}

	public final void initialize() {
		if (initialized) {
			return;
		}
		configureShell(shell);
		afterShellCreated(shell);
		initialized = true;
	}

	/**
	 * Goes through SWT.Close, so once the window has been shown the request ends in
	 * onCloseRequested rather than closing directly.
	 */
	public final void closeWindow() {
		shell.close();
	}

	/**
	 * Releases resources first, then disposes the shell. Disposing fires SWT.Dispose, which runs
	 * onClosed and the closed listeners.
	 */
	public final void dispose() {
		disposeResources();
		shell.dispose();
	}

	public final void addWindowListener(@NotNull WindowListener listener) {
		Cleanup.assertEdt();
		listeners.add(listener);
	}

	/**
	 * Prefers the deepest modal child shell, so an open dialog gets activated rather than its
	 * owner; only this window itself is unminimized. Linux uses forceActive. Elsewhere, setActive
	 * is skipped when the shell is already the display's active shell.
	 */
	public void activate() {
		Shell shell = findDialogShell(this.shell);
		if (shell == null) {
			shell = this.shell;
			if (this.shell.getMinimized()) {
				this.shell.setMinimized(false);
			}
		}
		if (Platform.isLinux()) {
			shell.forceActive();
		} else {
			if (shell.getDisplay().getActiveShell() == shell) {
				return;
			}
			shell.setActive();
		}
	}

	/**
	 * Clamps each dimension to the primary monitor's work area, or to the display's client area
	 * when no primary monitor is reported. For example, a 900x700 limit on an 800x600 work area
	 * becomes 800x600. The passed Point itself is modified.
	 */
	protected final void limitMinimumSize(@NotNull Point limit) {
		final Display display = this.shell.getDisplay();
		final Monitor m = display.getPrimaryMonitor();
		final Rectangle b = m != null ? Monitors.getWorkArea(m) : display.getClientArea();
		limit.x = Math.min(limit.x, b.width);
		limit.y = Math.min(limit.y, b.height);

		this.shell.setMinimumSize(limit);
	}

	protected void afterShellCreated(@NotNull Shell shell) {
	}

	protected void onOpening() {
	}

	/**
	 * The default closes by disposing. Overrides that do nothing keep the window open, because the
	 * Close event has already been vetoed.
	 */
	protected void onCloseRequested() {
		dispose();
	}

	protected void onClosed() {
	}

	/**
	 * Sets the bounds first, then picks one state. Supported full screen maximizes now and
	 * switches to full screen on a later event-loop turn. Maximized is deferred the same way on
	 * Linux only. Otherwise sizeAdjusted records that plain bounds were requested. A full-screen
	 * request without support falls through to the maximized check.
	 */
	public void applyBounds(Rectangle b, boolean fullscreen, boolean maximized) {
		log.trace("setting bounds " + b + " for " + DebugNames.describe(this));

		this.shell.setBounds(b);
		if (fullscreen && fullScreenSupported) {
			log.trace("full-screen " + DebugNames.describe(this));
			this.shell.setMaximized(true);
			Cleanup.asyncExec(() -> {
				// skip while a child shell is open
				if (shell.getShells().length > 0) {
					return;
				}
				shell.setFullScreen(true);
			}, shell);
		} else if (maximized) {
			log.trace("maximizing " + DebugNames.describe(this));
			if (Platform.isLinux()) {
				Cleanup.asyncExec(() -> {
					// skip while a child shell is open
					if (shell.getShells().length > 0) {
						return;
					}
					shell.setMaximized(true);
				}, shell);
			} else {
				this.shell.setMaximized(true);
			}
		} else {
			this.sizeAdjusted = true;
		}
	}

	/**
	 * Affects only later setTitle calls; the current shell text is not reformatted.
	 */
	protected final void disableTitleSuffix() {
		useTitleSuffix = false;
	}

	private void disposeResources() {
		this.resources.release();
	}

	private void setIcons(@NotNull Image... icons) {
		Check.check(icons.length > 0);

		if (Platform.isMacOS()) {
			return;
		}

		if (Cleanup.isSwtThread()) {
			shell.setImages(icons);
		}
	}

	/**
	 * Depth-first search: a modal descendant wins over the shell itself, and disposed children are
	 * skipped. Null means neither the shell nor any descendant is primary- or application-modal.
	 */
	@Nullable
	private Shell findDialogShell(@NotNull Shell shell) {
		for (Shell s : shell.getShells()) {
			if (s.isDisposed()) {
				continue;
			}
			Shell active = findDialogShell(s);
			if (active != null) {
				return active;
			}
		}
		if ((shell.getStyle() & (SWT.PRIMARY_MODAL | SWT.APPLICATION_MODAL)) > 0) {
			return shell;
		}
		return null;
	}

	private void handleEvent(Event e) {
		if (e.type == SWT.Resize) {
			// A restart is already queued, so this resize is covered by it.
			if (pendingUpdate != null) {
				return;
			}
			final Runnable r = () -> {
				if (idleTimer != null) {
					idleTimer.restart();
				}
				if (refreshTask != null) {
					refreshTask.restart();
				}
				if (updateTask != null) {
					updateTask.restart();
				}
				// Cleared inside the queued run, so the next resize after it queues a new run.
				pendingUpdate = null;
			};
			pendingUpdate = r;
			Cleanup.asyncExec(r, shell);
		} else if (e.type == SWT.Move) {
			Cleanup.asyncExec(() -> disposeResources(), shell);
		} else if (e.type == SWT.Show) {
			final String msg = "opening " + DebugNames.describe(this);
			log.debug(msg);
			Application.logAction(msg);
			// onOpening runs before opened is set and before the listeners receive opened.
			onOpening();
			opened = true;
			for (final WindowListener listener : (Iterable<WindowListener>) listeners) {
				listener.opened();
			}
		} else if (e.type == SWT.Close) {
			log.debug("[x] button clicked in " + DebugNames.describe(this));
			// close requests before the window has been shown are left to the shell
			if (!opened) {
				return;
			}
			// Vetoes the shell's own close so onCloseRequested decides what happens.
			e.doit = false;
			onCloseRequested();
		} else if (e.type == SWT.Dispose) {
			// Flags are set before the callbacks, so isDisposed is already true inside onClosed
			// and the closed listeners. An exception in any step is logged and skips the remaining
			// steps, including later listeners.
			opened = false;
			this.disposed = true;
			try {
				ShellHistory.onDisposed(this.shell);
				log.debug("closed " + DebugNames.describe(this));
				resources.dispose();
				onClosed();
				for (final WindowListener listener : (Iterable<WindowListener>) listeners) {
					listener.closed();
				}
			} catch (Exception ex) {
				log.error("failed to dispose " + DebugNames.describe(this), ex);
			}
		} else if (e.type == SWT.Activate) {
			log.trace("activated " + DebugNames.describe(this));
			// If the tracker reports a different active child shell, that child is reactivated on
			// a later event-loop turn so it stays in front of this window.
			final Shell t = this.shellTracker.getActiveChildShell();
			if (t != null && t != shell) {
				log.info("set child active " + DebugNames.describe(t));
				Cleanup.asyncExec(() -> t.setActive(), t);
			}
			ShellHistory.onActivated(shell);
			for (final WindowListener listener : (Iterable<WindowListener>) listeners) {
				listener.activated();
			}
		} else if (e.type == SWT.Deactivate) {
			disposeResources();
		}
	}

}
