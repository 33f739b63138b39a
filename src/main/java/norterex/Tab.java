package norterex;

import com.miratra.norterex.AppContext;

import java.nio.file.Path;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A main window of the application, one tab of its tab bar while open: its shell holds the content the subclass
 * creates and an optional extra control below it; the subclass is told when the shell opens, is asked to close and
 * is disposed. It shows a set of repositories.
 */
public abstract class Tab extends AbstractWindow implements Page {
    protected final AppContext app;
    private final TabMode windowType;

    protected Tab(@NotNull AppContext app, @NotNull String key, @NotNull TabMode windowType) {
        super(Cleanup.getDisplay(), key);
        this.app = app;
        this.windowType = windowType;
        addWindowListener(new WindowListener() {
            @Override
            public void opened() {
            }

            @Override
            public void activated() {
                onActivate(false);
            }

            @Override
            public void closed() {
            }
        });
    }

    @NotNull
    protected abstract Control createContent(@NotNull Composite parent);

    @Nullable
    protected Control createExtraControl(@NotNull Shell shell) {
        return null;
    }

    protected void onShellOpen(@NotNull Shell shell) {
    }

    protected void onShellClose(@NotNull Shell shell) {
    }

    /** The window's shell became the active one; {@code goToActiveRepo} asks it to show its active repository too. */
    protected void onActivate(boolean goToActiveRepo) {
    }

    /**
     * Runs an activation of the window with the user's settings: brings the shell to the front first when
     * {@code force}, then hands on to {@code onActivate}.
     */
    protected final void activate(boolean force, boolean goToActiveRepo, @NotNull UserConfigStore settings,
                                  @NotNull Consumer<Boolean> onActivate) {
        if (force) {
            activate();
        }
        onActivate.accept(goToActiveRepo);
    }

    protected void hookListeners(@NotNull Shell shell) {
    }

    protected void onDispose() {
    }

    protected void refreshItems() {
    }

    /** Lays out the window's content once the subclass has made all its parts. */
    protected final void initLayout() {
        getShell().layout(true, true);
    }

    /** Creates the window's controls; the subclass calls it once from its constructor. */
    protected final void init() {
        initialize();
    }

    @NotNull
    @Override
    public final ErrorReporter getErrorReporter() {
        return getShellTracker();
    }

    /** The program's context the window runs in. */
    @NotNull
    public final AppContext getContext() {
        return app;
    }

    @NotNull
    public final TabMode getWindowType() {
        return windowType;
    }

    /** A repository's label for the window title, with the folder it lies in. */
    @NotNull
    protected static String formatTitle(@NotNull String label, @NotNull Path path) {
        return label + " (" + path + ")";
    }

    /** Appends the application's title (the program's name) to the title of a window of that kind. */
    protected static void appendTitle(@NotNull StringBuilder builder, @NotNull TabMode type, @Nullable String title) {
        if (title != null) {
            builder.append(title);
        }
    }

    /** The repositories this window shows. */
    @NotNull
    public abstract Set<Repository5> getRepositories();

    /** Shows the repositories too, selecting {@code active} (or the first) if {@code select}. */
    public abstract void addRepositories(@NotNull Set repositories, @Nullable Repository5 active, boolean select,
                                         boolean activate);

    public boolean supportsPinning() {
        return false;
    }

    public boolean hasPendingWork() {
        return false;
    }

    @NotNull
    public BusyState getBusyState() {
        return BusyState.idle;
    }

    @Override
    protected final void configureShell(@NotNull Shell shell) {
        final GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        shell.setLayout(layout);

        createContent(shell).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        final Control extra = createExtraControl(shell);
        if (extra != null) {
            extra.setLayoutData(new GridData(SWT.FILL, SWT.END, true, false));
        }
        // no window bounds are stored: at least two thirds of the monitor's work area
        final Rectangle area = shell.getDisplay().getPrimaryMonitor().getClientArea();
        final Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        shell.setSize(Math.max(size.x, area.width * 2 / 3), Math.max(size.y, area.height * 2 / 3));
    }

    @Override
    protected void onOpening() {
        app.getTabBar().add(this);
        hookListeners(getShell());
        onShellOpen(getShell());
    }

    @Override
    protected void onCloseRequested() {
        onShellClose(getShell());
        dispose();
    }

    @Override
    protected void onClosed() {
        app.getTabBar().remove(this);
        onDispose();
    }
}
