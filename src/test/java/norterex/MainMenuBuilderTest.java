/*
 * Tests the main window's menu bar and toolbar by starting the whole program on a git repository
 * in a temporary directory. Items are driven by sending SWT events, and the test then pumps the
 * display until the window shows the result. startMainWindow writes a settings file, installs the
 * store, builds the AppContext, optionally registers the SSH and credential handlers on a
 * PipeServer, opens the repository on the executor and waits for the menu bar. stopMainWindow
 * undoes this and clears MainFrameListener.CURRENT. The static helpers are shared with other test
 * classes. The last test instead builds the bar alone with MainMenuBuilder, using a context that
 * knows a single action.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.AppContext;
import com.miratra.norterex.ThemeKeys;
import com.miratra.norterex.transport.askpass.CredentialStore;
import com.miratra.norterex.transport.askpass.GitCredentialsHandler;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;
import com.miratra.norterex.transport.ssh.SshPipeTransport;

/** The main window's menu bar and toolbar: their items run the window's actions. */
class MainMenuBuilderTest {
    /**
     * Holds the repositories and the settings file that startMainWindow writes.
     */
    @TempDir
    Path temp;

    /**
     * Stays null in a test that fails before a window is started; stopMainWindow accepts null.
     */
    private Display display;

    @AfterEach
    void stopUi() {
        stopMainWindow(display);
    }

    /** Closes the windows of a start made by startMainWindow and ends its display. */
    static void stopMainWindow(Display display) {
        // Shells are closed first and Cleanup.runAll runs while the display still exists; only
        // after that is the display disposed.
        if (display != null && !display.isDisposed()) {
            for (Shell shell : display.getShells()) {
                if (!shell.isDisposed()) {
                    shell.close();
                }
            }
            Cleanup.runAll();
            display.dispose();
        }
        // Cleared even when no display was made, so the next start in the same process begins with
        // no main-frame listener.
        MainFrameListener.CURRENT.set(null);
    }

    @Test
    void viewMenuAndToolbarSwitchTheWindowBetweenLocalFilesAndHistory() throws Exception {
        final Path repo = Files.createDirectories(temp.resolve("alpha"));
        // The exit code of "git init -q" must be 0; inheritIO sends git's output to the test's
        // console.
        assertEquals(0, new ProcessBuilder("git", "init", "-q", repo.toString()).inheritIO().start().waitFor());
        display = startMainWindow(temp, repo);
        final Shell shell = mainShell();
        final Menu view = menu(shell.getMenuBar(), "View");
        final MenuItem localFiles = item(view, "Local Files");
        final MenuItem history = item(view, "History");
        // the first tab shows the history
        waitFor(() -> {
            // Show is sent before every check because the menu's check items are read only after
            // the menu has been shown again.
            view.notifyListeners(SWT.Show, new Event());
            return history.getSelection();
        });
        assertFalse(localFiles.getSelection());

        // notifyListeners does not change a widget's state, so the selection is set first, as a
        // real click would set it.
        localFiles.setSelection(true);
        localFiles.notifyListeners(SWT.Selection, new Event());
        view.notifyListeners(SWT.Show, new Event());
        assertTrue(localFiles.getSelection());
        assertFalse(history.getSelection());

        // the toolbar's History button runs the same action; the buttons follow the mode
        final ToolBar toolBar = (ToolBar) shell.getChildren()[0];
        final ToolItem localFilesButton = button(toolBar, "Local Files");
        assertTrue(localFilesButton.getSelection());
        // The label includes its padding spaces, and matching is exact.
        final ToolItem historyButton = button(toolBar, "  History  ");
        historyButton.setSelection(true);
        historyButton.notifyListeners(SWT.Selection, new Event());
        // Runs the queued UI work so the toolbar buttons have followed the mode switch before they
        // are checked.
        flush();
        assertFalse(localFilesButton.getSelection());
        view.notifyListeners(SWT.Show, new Event());
        assertTrue(history.getSelection());
    }

    @Test
    void windowReflogShowsTheRepositorysReflogInTheSidebarAndAClickedEntrysCommitInTheGraph() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        GitFixture.commit(repo, "second", "b.txt", "two\n");
        display = startMainWindow(temp, repo);
        // the reflog mode falls back to the history while the repository's reflog is not read yet
        waitFor(() -> LocalActionsTest.find(mainShell(), Table.class, "first") != null);
        final Menu window = menu(mainShell().getMenuBar(), "Window");
        final MenuItem reflog = item(window, "Reflog");
        window.notifyListeners(SWT.Show, new Event());
        reflog.setSelection(true);
        reflog.notifyListeners(SWT.Selection, new Event());
        waitFor(() -> reflogShown(mainShell()) != null);
        // the oldest entry, clicked (the list takes a selection when the mouse button is released)
        final Table entries = reflogShown(mainShell());
        // The last row is the oldest entry.
        entries.setSelection(entries.getItemCount() - 1);
        // Both MouseDown and MouseUp with button 1 are sent, because the list takes a selection
        // only on release.
        for (int type : new int[] {SWT.MouseDown, SWT.MouseUp}) {
            final Event event = new Event();
            event.button = 1;
            entries.notifyListeners(type, event);
        }
        // Passes once the graph has exactly one selected row and that row's CommitEntry is titled
        // "first".
        waitFor(() -> BranchActionsTest.graph(mainShell()).getSelectionCount() == 1
                      && ((CommitEntry) BranchActionsTest.graph(mainShell()).getSelection()[0].getData()).getTitle().equals("first"));
    }

    @Test
    void windowSaveLayoutKeepsTheSashesAndRestoreLayoutSetsThemBack() throws Exception {
        display = startMainWindow(temp, LocalActionsTest.repository(temp));
        final Menu window = menu(mainShell().getMenuBar(), "Window");
        waitFor(() -> changesSplit(mainShell()) != null);
        final WeightedSash changesSplit = changesSplit(mainShell());
        // Weights 3:1 are saved; after 1:1 is set and the layout restored, they read back as 750
        // and 250, which is the same 3:1 ratio over a total of 1000.
        changesSplit.setWeights(3, 1);
        LocalActionsTest.choose(display, window, "Save Layout...");
        changesSplit.setWeights(1, 1);
        LocalActionsTest.choose(display, window, "Restore Layout...");
        assertEquals(List.of(750, 250), Arrays.stream(changesSplit.getWeights()).boxed().toList());
    }

    @Test
    void viewShowDetailsHidesAndShowsTheLocalFilesDetails() throws Exception {
        final Path repo = LocalActionsTest.repository(temp);
        GitFixture.write(repo.resolve("b.txt"), "two\n");
        display = startMainWindow(temp, repo);
        LocalActionsTest.showLocalFiles(display, mainShell().getMenuBar(), "b.txt");
        final WeightedSash changesSplit = changesSplit(mainShell());
        LocalActionsTest.choose(display, menu(mainShell().getMenuBar(), "View"), "Show Details");
        // The first Show Details maximizes one control of the split, hiding the details; the
        // second restores both.
        assertNotNull(changesSplit.getMaximizedControl());
        LocalActionsTest.choose(display, menu(mainShell().getMenuBar(), "View"), "Show Details");
        assertNull(changesSplit.getMaximizedControl());
    }

    // the shown table listing the repository's reflog entries, null without one
    private static Table reflogShown(Control control) {
        if (control instanceof Table table && table.isVisible()) {
            return Arrays.stream(table.getItems()).anyMatch(row -> row.getData() instanceof ReflogEntry) ? table : null;
        }
        return control instanceof Composite composite
               ? Arrays.stream(composite.getChildren()).map(MainMenuBuilderTest::reflogShown).filter(t -> t != null).findFirst().orElse(null) : null;
    }

    // the sash between the panes and the changes below them: the vertical one holding the panes' sash
    private static WeightedSash changesSplit(Control control) {
        if (control instanceof WeightedSash sash && (sash.getStyle() & SWT.VERTICAL) != 0
            && Arrays.stream(sash.getChildren()).anyMatch(WeightedSash.class::isInstance)) {
            return sash;
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                final WeightedSash found = changesSplit(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Rules of the bar: labels come from MenuLabels or the window's actions; an item without an action is disabled. */
    @Test
    void barItemsAreLabelledAndDisabledWithoutAnAction() {
        // A bare shell with no main window, so the bar can use only the actions the context below
        // returns.
        display = new Display();
        final Shell shell = new Shell(display);
        shell.setLayout(new org.eclipse.swt.layout.GridLayout());
        new org.eclipse.swt.widgets.Label(shell, SWT.NONE).setText("content");
        final List<String> runs = new ArrayList<>();
        final Action2 refresh = Action2.create("Refresh", () -> runs.add("refresh"));
        refresh.bindTo(ActionIds.refresh);
        // Only ActionIds.refresh maps to an action; every other id yields null, which leaves those
        // items disabled.
        final MenuContext context = id -> id == ActionIds.refresh ? refresh : null;

        // The second argument adds a "Tool" action into the sink; the test expects it in the Tools
        // menu once that menu is shown.
        new MainMenuBuilder(context).populateMenu(context, sink -> sink.add(Action2.create("Tool", () -> runs.add("tool"))), new MenuHost() {
            @Override
            public void contributePlaceholders(PlaceholderMap placeholders) {
            }

            @Override
            public Shell getMenuParent() {
                return shell;
            }
        });

        final Menu bar = shell.getMenuBar();
        final List<String> titles = new ArrayList<>();
        for (MenuItem item : bar.getItems()) {
            titles.add(item.getText());
        }
        assertEquals(List.of("Repository", "View", "Edit", "Local", "Branch", "Remote", "Tools", "Extras", "Window", "Help"), titles);
        final Menu view = menu(bar, "View");
        final MenuItem refreshItem = item(view, "Refresh");
        assertTrue(refreshItem.getEnabled());
        refreshItem.notifyListeners(SWT.Selection, new Event());
        assertFalse(item(menu(bar, "Local"), "Commit...").getEnabled());
        assertFalse(item(menu(bar, "Branch"), "Start Feature...").getEnabled());
        final Menu tools = menu(bar, "Tools");
        // Tools is filled when shown, so Show is sent before its "Tool" item is looked up.
        tools.notifyListeners(SWT.Show, new Event());
        item(tools, "Tool").notifyListeners(SWT.Selection, new Event());
        // Both the bar item and the contributed item ran their actions, in the order they were
        // clicked.
        assertEquals(List.of("refresh", "tool"), runs);

        // The toolbar is found as the shell's first child, ahead of the label created before the
        // builder ran.
        final ToolBar toolBar = (ToolBar) shell.getChildren()[0];
        assertTrue(button(toolBar, "Refresh").getEnabled());
        assertFalse(button(toolBar, "Merge").getEnabled());
    }

    /**
     * Starts the program as NorteRexMain does (without its server) on the repository, settings in {@code temp}; returns
     * the display once the main window shows its menu bar. LocalActionsTest starts it so too.
     */
    /** The program context of the last window started. */
    static AppContext app;

    /**
     * Starts with an empty RepoMap, that is, no repositories known from an earlier session.
     */
    static Display startMainWindow(Path temp, Path repo) throws Exception {
        return startMainWindow(temp, repo, new RepoMap());
    }

    /** As above, with the repositories the program already knows (those of the last session's windows, at the start). */
    static Display startMainWindow(Path temp, Path repo, RepoMap known) throws Exception {
        return startMainWindow(temp, repo, known, null);
    }

    /** As above; with a server, the program serves its SSH relay and git's credential helper there as NorteRexMain does. */
    static Display startMainWindow(Path temp, Path repo, RepoMap known, PipeServer server) throws Exception {
        final Path settings = temp.resolve("settings.properties");
        // The git path is found on PATH and written into the settings, so the program runs that
        // git; startup.restoreWindows is set false.
        Files.writeString(settings, "git.executable=" + which("git") + "\nstartup.restoreWindows=false\n", StandardCharsets.UTF_8);

        // as NorteRexMain starts the program, without its server
        final UserConfigStore userConfig = new UserConfigStore(settings);
        Settings.setStore(userConfig);
        // ProductInfo is set up only once per process; a later start sees a non-null app name and
        // skips this.
        if (ProductInfo.getAppName() == null) {
            // once a process, as the start does it
            final ProductInfo2 product = ProductInfo2.getInstance();
            ProductInfo.init("NorteRex", product.getFullVersionName(), "https://www.vendor.example/",
                    String.valueOf(product.getBuildNumber()), "support@vendor.example");
        }
        final Display display = new Display();
        new ThemeBinder(display).setTheme(new ThemeManager(ThemeKeys.buildTheme(display, null)));
        final SshAskPassUiRegistry askPass = new SshAskPassUiRegistry();
        // Port 0 when there is no server.
        app = new AppContext(server != null ? server.getPort() : 0, askPass,
                new AppState(new AppSettings(userConfig), known, new WindowGroups(List.of(), List.of())));
        if (server != null) {
            server.register(new SshPipeHandler(new SshPipeTransport(askPass)));
            server.register(new GitCredentialsHandler(askPass, new CredentialStore()));
            server.start();
        }
        final MainFrameController controller = new MainFrameController(app, new GitBlameOpener(),
                (key, line, commit, context, reporter) -> null);
        // the program has one main-frame listener a process: this start's replaces an earlier start's
        MainFrameListener.CURRENT.set(null);
        controller.initialize();
        // The repository is opened on the executor rather than the UI thread; waitFor pumps the
        // display so UI work posted from there can run.
        app.getExecutor().execute(() -> controller.openAtStartup(repo.toString(), false));

        // Returns only once a visible shell with a menu bar exists.
        waitFor(display, () -> mainShell(display) != null && mainShell(display).getMenuBar() != null);
        return display;
    }

    private Shell mainShell() {
        return mainShell(display);
    }

    /**
     * The first visible shell that has a menu bar, or null while the main window is not shown yet.
     */
    static Shell mainShell(Display display) {
        for (Shell shell : display.getShells()) {
            if (shell.isVisible() && shell.getMenuBar() != null) {
                return shell;
            }
        }
        return null;
    }

    static Menu menu(Menu bar, String title) {
        return item(bar, title).getMenu();
    }

    /**
     * Exact text match; a missing item fails the test with its text instead of returning null.
     */
    static MenuItem item(Menu menu, String text) {
        for (MenuItem item : menu.getItems()) {
            if (text.equals(item.getText())) {
                return item;
            }
        }
        throw new AssertionError("no item " + text);
    }

    private static ToolItem button(ToolBar toolBar, String text) {
        for (ToolItem item : toolBar.getItems()) {
            if (text.equals(item.getText())) {
                return item;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Dispatches until nothing is queued, then returns without sleeping.
     */
    private void flush() {
        while (display.readAndDispatch()) {
            // run what is queued
        }
    }

    private void waitFor(BooleanSupplier condition) {
        waitFor(display, condition);
    }

    /** Runs the display's events until the condition holds (30 s at most). */
    static void waitFor(Display display, BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            if (!display.readAndDispatch()) {
                display.timerExec(50, () -> {});
                display.sleep();
            }
        }
    }

    private static String which(String program) {
        // Returns the first executable match in PATH order, otherwise throws.
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            final Path file = Path.of(dir, program);
            if (Files.isExecutable(file)) {
                return file.toString();
            }
        }
        throw new IllegalStateException(program + " not found");
    }
}
