/*
 * Exercises the Repository, View and Edit menus and the files pane on a window started in-process
 * by start, which writes a settings file, builds the display, theme, AppContext and
 * MainFrameController, and opens one repository. Tests act either on menu items of the window's
 * menu bar, by sending Show so enablement and check marks are refreshed and then Selection, or on
 * actions built directly by RepositoryMenuActions. All waiting goes through waitFor, which pumps
 * the SWT event loop until a condition holds or 30 seconds pass. The finders walk every open shell
 * depth-first, so dialogs and pop-ups are searched as well as the main window.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.AppContext;
import com.miratra.norterex.ThemeKeys;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;

/**
 * The Repository menu: Open refuses a folder in no repository and opens a repository; Remove forgets the shown one; Open
 * Submodule opens the selected submodule. The View menu's Show Untracked Files (WorkingTreeViewActions) toggles them in
 * the files pane. Settings change the repository's own user name
 * (GitIdentityEditor: a name with < or > is refused). Edit's Copy Path / Copy Relative Path copy the selected
 * file's path (Copy Path the repository's while none is); View > Separate Working Tree and Index lists a partly staged file twice.
 */
class RepositoryMenuActionsTest {
    /**
     * Per-test folder holding the repositories and the settings.properties that start writes.
     */
    @TempDir
    Path temp;

    /**
     * Created by start and disposed by stopMainWindow after each test.
     */
    private Display display;
    private AppContext app;
    /**
     * The StandardView page found in the tab bar once start has opened its repository.
     */
    private StandardView view;

    @AfterEach
    void stopUi() {
        // Closes the window and display created by start, so the next test can create its own
        // Display.
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void openRefusesFolderInNoRepositoryAndOpensARepository() throws Exception {
        final Path beta = GitFixture.init(temp, "beta");
        final Path plain = Files.createDirectories(temp.resolve("plain"));
        start(GitFixture.init(temp, "alpha"));

        // Built by hand on the started view and context, so open can be called with a path without
        // going through a folder dialog.
        final RepositoryMenuActions.OpenAction open = new RepositoryMenuActions.OpenAction(view, app);
        open.open(plain);
        // The refusal is shown as a label in an open shell, found by its full text with the
        // folder's path in it.
        waitFor(() -> texts(false).contains(plain + " is not located in a repository."));
        assertEquals(List.of("alpha"), texts(true));

        open.open(beta);
        // Tab order follows opening order, so beta is expected after alpha.
        waitFor(() -> texts(true).equals(List.of("alpha", "beta")));
    }

    @Test
    void removeForgetsTheShownRepositoryAndClosesItsTab() throws Exception {
        final Path beta = GitFixture.init(temp, "beta");
        start(GitFixture.init(temp, "alpha"));
        new RepositoryMenuActions.OpenAction(view, app).open(beta);
        waitFor(() -> texts(true).equals(List.of("alpha", "beta")));
        // beta's tab selected, as a click on it does
        view.tabBar.setSelectedRepository(view.tabBar.getRepositories().get(1));
        view.historyPanel.update();
        // The Remove action is looked up by its id among all actions the menu builds, then polled
        // until it is enabled for the selected tab.
        final Action2 remove = RepositoryMenuActions.create(view, app, view.historyPanel).stream()
                .filter(action -> action.getId() == ActionIds.repositoryRemove).findFirst().orElseThrow();
        waitFor(remove::isEnabled);

        remove.run();
        // run opens a confirmation; its Remove button is pressed by sending a Selection event to
        // it.
        waitFor(() -> findButton("Remove") != null);
        findButton("Remove").notifyListeners(SWT.Selection, new Event());
        waitFor(() -> texts(true).equals(List.of("alpha")));
        // Besides the tab, beta must be gone from the repository map the context keeps; only
        // alpha's name is left.
        assertEquals(List.of("alpha"), app.getState().getRepoMap().getKeys().stream().map(Repository5::getName).toList());
    }

    @Test
    void viewShowUntrackedFilesTogglesThemInTheFilesPane() throws Exception {
        final Path work = GitFixture.init(temp, "alpha");
        GitFixture.commit(work, "first", "a.txt", "a\n");
        GitFixture.write(work.resolve("new.txt"), "new\n");
        start(work);
        // Local Files mode, where the files pane lists the working tree, including the untracked
        // new.txt.
        view.historyPanel.setMode(ViewType.wt, null);
        waitFor(() -> findItem("new.txt") != null);

        // View > Show Untracked Files of the window's menu bar, off and on again
        MenuItem viewMenu = null;
        // Keeps the last menu-bar item titled View; the test fails with a null pointer if there is
        // none.
        for (MenuItem item : view.getShell().getMenuBar().getItems()) {
            viewMenu = "View".equals(item.getText()) ? item : viewMenu;
        }
        final Menu menu = viewMenu.getMenu();
        // Show is sent before reading the item, so the menu's listeners set its enabled and
        // checked state first.
        menu.notifyListeners(SWT.Show, new Event());
        final MenuItem untracked = List.of(menu.getItems()).stream().filter(item -> item.getText().equals("Show Untracked Files"))
                .findFirst().orElseThrow();
        assertTrue(untracked.getEnabled() && untracked.getSelection());
        // Sending Selection does not toggle a check item, so the selection is set first to the
        // value a click would give, then the listeners are told.
        untracked.setSelection(false);
        untracked.notifyListeners(SWT.Selection, new Event());
        waitFor(() -> findItem("new.txt") == null);
        // Reopening the menu must show the item unchecked, so the setting persisted past the
        // toggle.
        menu.notifyListeners(SWT.Show, new Event());
        assertFalse(untracked.getSelection());
        untracked.setSelection(true);
        untracked.notifyListeners(SWT.Selection, new Event());
        waitFor(() -> findItem("new.txt") != null);

        // toggled off in another tab: this tab follows the shared setting when shown again, and its toggle lists them again
        final Repository5 alpha = app.getState().getRepoMap().getKeys().iterator().next();
        final Repository5 beta = RepositoryLoader.load(GitFixture.init(temp, "beta"), app.getState().getRepoMap());
        view.addRepositories(Set.of(beta), beta, false, true);
        waitFor(() -> texts(true).size() == 2);
        // Sent while beta is shown, with the item still checked from before, so the listeners act
        // on the current state of the item.
        untracked.notifyListeners(SWT.Selection, new Event());
        view.addRepositories(Set.of(alpha), alpha, false, true);
        // Back on alpha the files pane follows the shared setting changed in beta's tab, so
        // new.txt is no longer listed.
        waitFor(() -> findItem("new.txt") == null);
        untracked.notifyListeners(SWT.Selection, new Event());
        waitFor(() -> findItem("new.txt") != null);
    }

    @Test
    void theModeItemsAndTheStatusBarFollowTheShownTab() throws Exception {
        final Path work = GitFixture.init(temp, "alpha");
        // Two files committed; then a.txt is changed and u.txt stays as committed.
        GitFixture.commit(work, "first", "a.txt", "a\n", "u.txt", "u\n");
        GitFixture.write(work.resolve("a.txt"), "changed\n");
        start(work);
        final Menu menu = MainMenuBuilderTest.menu(view.getShell().getMenuBar(), "View");
        waitFor(() -> findItem("first") != null);
        view.historyPanel.setMode(ViewType.wt, null);
        // Lists unchanged files too, so u.txt appears next to the changed a.txt.
        LocalActionsTest.choose(display, menu, "Show Unchanged Files");
        waitFor(() -> findItem("u.txt") != null);
        // an unchanged file listed is no changed file
        assertTrue(texts(false).contains("1 changed file"));

        final Repository5 alpha = app.getState().getRepoMap().getKeys().iterator().next();
        final Repository5 beta = RepositoryLoader.load(GitFixture.init(temp, "beta"), app.getState().getRepoMap());
        view.addRepositories(Set.of(beta), beta, false, true);
        // A newly added beta tab shows History, so the View menu's mode radio items must switch to
        // it.
        waitFor(() -> shows(menu, "History"));
        view.addRepositories(Set.of(alpha), alpha, false, true);
        // Returning to alpha restores the Local Files mode it was left in.
        waitFor(() -> shows(menu, "Local Files"));
    }

    // whether the menu's radio item of the mode is selected
    private static boolean shows(Menu menu, String mode) {
        // Show refreshes the radio items before their selection is read.
        menu.notifyListeners(SWT.Show, new Event());
        return MainMenuBuilderTest.item(menu, mode).getSelection();
    }

    @Test
    void openSubmoduleOpensTheSubmoduleSelectedInTheFilesPane() throws Exception {
        final Path sub = GitFixture.init(temp, "sub");
        GitFixture.commit(sub, "s1", "s.txt", "1\n");
        final Path main = GitFixture.init(temp, "main");
        // Git refuses file-URL submodules unless protocol.file.allow is set, so it is allowed for
        // this one command.
        GitFixture.git(main, "-c", "protocol.file.allow=always", "submodule", "add", "-q", sub.toString(), "lib");
        GitFixture.commit(main, "with lib", "a.txt", "a\n");
        // a new commit checked out in the submodule: the files pane lists it as changed
        GitFixture.commit(main.resolve("lib"), "s2", "s.txt", "2\n");
        start(main);

        final Action2 openSubmodule = RepositoryMenuActions.create(view, app, view.historyPanel).stream()
                .filter(action -> action.getId() == ActionIds.stdOpenSubmodule).findFirst().orElseThrow();
        // lib appears in a files pane of the history view first; the wait makes sure the
        // repository has loaded.
        waitFor(() -> findItem("lib") != null);
        // the Local Files view, where the files pane lists the changed submodule
        view.historyPanel.setMode(ViewType.wt, null);
        final TableItem lib = findItem("lib");
        // setSelection sends no event, so Selection is sent by hand for the pane to take the new
        // selection.
        lib.getParent().setSelection(lib);
        lib.getParent().notifyListeners(SWT.Selection, new Event());
        waitFor(openSubmodule::isEnabled);
        openSubmodule.run();
        // The submodule opens in a second tab after main's.
        waitFor(() -> texts(true).equals(List.of("main", "lib")));
    }

    /** The Local Files pane's Submodules drop-down lists the submodules, a modified one marked, and opens the chosen one in a tab. */
    @Test
    void theSubmodulesDropDownOfLocalFilesOpensTheChosenSubmodule() throws Exception {
        final Path sub = GitFixture.init(temp, "sub");
        GitFixture.commit(sub, "s1", "s.txt", "1\n");
        final Path main = GitFixture.init(temp, "main");
        GitFixture.git(main, "-c", "protocol.file.allow=always", "submodule", "add", "-q", sub.toString(), "lib");
        GitFixture.commit(main, "with lib", "a.txt", "a\n");
        GitFixture.commit(main.resolve("lib"), "s2", "s.txt", "2\n");
        start(main);
        waitFor(() -> findItem("lib") != null);
        view.historyPanel.setMode(ViewType.wt, null);
        // Holds the last pop-up menu shown, set by the display filter below; plain menus of the
        // menu bar are ignored.
        final Menu[] shown = {null};
        display.addFilter(SWT.Show, e -> shown[0] = e.widget instanceof Menu menu && (menu.getStyle() & SWT.POP_UP) != 0 ? menu : shown[0]);

        // the drop-down lists lib, marked as modified once the pane lists it as changed
        final MenuItem[] lib = {null};
        // Retried until lib is listed with its modified mark: each attempt clears the record,
        // clicks the Submodules button, waits for the pop-up, looks for "* lib" and hides the
        // pop-up again.
        waitFor(() -> {
            shown[0] = null;
            findButton("Submodules").notifyListeners(SWT.Selection, new Event());
            waitFor(() -> shown[0] != null);
            for (MenuItem item : shown[0].getItems()) {
                lib[0] = "* lib".equals(item.getText()) ? item : lib[0];
            }
            shown[0].setVisible(false);
            return lib[0] != null;
        });
        // Choosing the item opens lib in a tab after main.
        lib[0].notifyListeners(SWT.Selection, new Event());
        waitFor(() -> texts(true).equals(List.of("main", "lib")));
    }

    @Test
    void settingsChangeTheUserNameOfTheRepository() throws Exception {
        final Path work = GitFixture.init(temp, "alpha");
        start(work);

        // Repository > Settings... of the window's menu bar
        final Menu menu = MainMenuBuilderTest.menu(view.getShell().getMenuBar(), MenuTitles.main());
        final MenuItem settings = MainMenuBuilderTest.item(menu, "Settings...");
        waitFor(() -> {
            menu.notifyListeners(SWT.Show, new Event());
            return settings.getEnabled();
        });
        settings.notifyListeners(SWT.Selection, new Event());
        // The dialog's field is found by its label, so the wait ends once the settings dialog is
        // open.
        waitFor(() -> findText("Full Name") != null);
        // a name with < or > is refused (the identity editor's check) and the dialog stays
        findText("Full Name").setText("Repo <Author>");
        findButton("OK").notifyListeners(SWT.Selection, new Event());
        waitFor(() -> texts(false).contains("User name must not contain < or >."));
        assertTrue(findText("Full Name") != null);
        findText("Full Name").setText("Repo Author");
        findButton("OK").notifyListeners(SWT.Selection, new Event());
        // A valid name closes the dialog, so the field disappears.
        waitFor(() -> findText("Full Name") == null);
        // Written to the repository's own config, read back with --local so a global name cannot
        // satisfy the check.
        assertEquals("Repo Author", GitFixture.git(work, "config", "--local", "user.name").strip());
    }

    @Test
    void editCopyPathsCopyTheSelectedFilesPaths() throws Exception {
        final Path work = GitFixture.init(temp, "alpha");
        // The file sits in a subfolder, so the absolute and the relative paths differ beyond the
        // file name.
        GitFixture.commit(work, "first", "dir/b.txt", "b\n");
        GitFixture.write(work.resolve("dir/b.txt"), "changed\n");
        start(work);
        waitFor(() -> findItem("dir/b.txt") != null);
        view.historyPanel.setMode(ViewType.wt, null);
        final TableItem file = findItem("dir/b.txt");
        file.getParent().setSelection(file);
        file.getParent().notifyListeners(SWT.Selection, new Event());
        // Waits until the view state holds exactly one selected file, which the Copy items act on.
        waitFor(() -> view.historyPanel.getViewState().details.getSelected().size() == 1);

        // Edit > Copy Path, then Edit > Copy Relative Path of the window's menu bar
        final Menu edit = MainMenuBuilderTest.menu(view.getShell().getMenuBar(), "Edit");
        // Each pair is a menu item's text and the clipboard text expected after choosing it: the
        // absolute path, then the path relative to the repository, with forward slashes as git
        // writes it.
        for (String[] copy : new String[][]{{"Copy Path", work.resolve("dir/b.txt").toString()}, {"Copy Relative Path", "dir/b.txt"}}) {
            final MenuItem item = MainMenuBuilderTest.item(edit, copy[0]);
            // Show refreshes the item's enablement, which depends on the selection.
            waitFor(() -> {
                edit.notifyListeners(SWT.Show, new Event());
                return item.getEnabled();
            });
            item.notifyListeners(SWT.Selection, new Event());
            // A new Clipboard on the same display reads the text the item just put there.
            assertEquals(copy[1], new org.eclipse.swt.dnd.Clipboard(display).getContents(org.eclipse.swt.dnd.TextTransfer.getInstance()));
        }
    }

    @Test
    void editCopyPathWithNoFileSelectedCopiesTheRepositoryFolder() throws Exception {
        final Path work = GitFixture.init(temp, "alpha");
        GitFixture.commit(work, "first", "a.txt", "a\n");
        start(work);
        final Menu edit = MainMenuBuilderTest.menu(view.getShell().getMenuBar(), "Edit");
        final MenuItem copyPath = MainMenuBuilderTest.item(edit, "Copy Path");
        waitFor(() -> {
            edit.notifyListeners(SWT.Show, new Event());
            return copyPath.getEnabled();
        });
        // With no file selected, Copy Path copies the repository folder itself.
        copyPath.notifyListeners(SWT.Selection, new Event());
        // Copy Relative Path: the repository's own relative path is empty, so the clipboard keeps the folder
        MainMenuBuilderTest.item(edit, "Copy Relative Path").notifyListeners(SWT.Selection, new Event());
        // The clipboard still holds the folder after Copy Relative Path, which is the point of
        // that step.
        assertEquals(work.toString(), new org.eclipse.swt.dnd.Clipboard(display).getContents(org.eclipse.swt.dnd.TextTransfer.getInstance()));
    }

    @Test
    void viewSeparateWorkingTreeAndIndexListsAPartlyStagedFileTwice() throws Exception {
        final Path work = GitFixture.init(temp, "alpha");
        GitFixture.commit(work, "first", "a.txt", "a\n");
        // The first change is staged and a second is made on top, so a.txt differs both in the
        // index and in the working tree.
        GitFixture.write(work.resolve("a.txt"), "staged\n");
        GitFixture.git(work, "add", "a.txt");
        GitFixture.write(work.resolve("a.txt"), "staged and changed\n");
        start(work);
        waitFor(() -> findItem("a.txt") != null);
        view.historyPanel.setMode(ViewType.wt, null);
        // By default the partly staged file takes one row.
        assertEquals(1, List.of(findItem("a.txt").getParent().getItems()).size());

        // View > Separate Working Tree and Index: the index row and the work tree row; off again: one row
        final Menu menu = MainMenuBuilderTest.menu(view.getShell().getMenuBar(), "View");
        final MenuItem separate = MainMenuBuilderTest.item(menu, "Separate Working Tree and Index");
        // Two passes: first the item is expected unchecked, is checked, and the file gets 2 rows;
        // then it is expected checked, is unchecked, and the file is back to 1 row.
        for (int rows : new int[]{2, 1}) {
            menu.notifyListeners(SWT.Show, new Event());
            assertEquals(rows == 1, separate.getSelection());
            separate.setSelection(rows == 2);
            separate.notifyListeners(SWT.Selection, new Event());
            waitFor(() -> findItem("a.txt").getParent().getItems().length == rows);
        }
    }

    @Test
    void openOfTheCommitFilesMenuOpensTheSelectedFile() throws Exception {
        final Path work = GitFixture.init(temp, "alpha");
        GitFixture.commit(work, "first", "a.txt", "a\n");
        start(work);
        final Menu[] shown = new Menu[1];
        // Records the last pop-up menu shown; the context menu opened below is caught here.
        display.addFilter(SWT.Show, e -> {
            if (e.widget instanceof Menu menu && (menu.getStyle() & SWT.POP_UP) != 0) {
                shown[0] = menu;
            }
        });
        // the commit's files pane lists a.txt; its context menu's Open is enabled while a file is selected
        waitFor(() -> findItem("first") != null);
        final TableItem commit = findItem("first");
        commit.getParent().setSelection(commit);
        // Selecting the commit fills the commit's files pane, which then lists a.txt.
        commit.getParent().notifyListeners(SWT.Selection, new Event());
        waitFor(() -> findItem("a.txt") != null);
        final TableItem file = findItem("a.txt");
        file.getParent().setSelection(file);
        file.getParent().notifyListeners(SWT.Selection, new Event());
        final Event detect = new Event();
        // A point 5 pixels inside the file's row, converted to display coordinates, as a
        // right-click there would report.
        final org.eclipse.swt.graphics.Point at = file.getParent().toDisplay(file.getBounds().x + 5, file.getBounds().y + 5);
        detect.x = at.x;
        detect.y = at.y;
        file.getParent().notifyListeners(SWT.MenuDetect, detect);
        waitFor(() -> shown[0] != null);
        assertTrue(MainMenuBuilderTest.item(shown[0], "Open").getEnabled());
        final MenuItem open = MainMenuBuilderTest.item(shown[0], "Open");
        // Hidden again before Open is chosen, as a real click would close it.
        shown[0].setVisible(false);

        // Open: the system's program for the file, or the program's word that there is none
        if (org.eclipse.swt.program.Program.findProgram(".txt") == null) {
            open.notifyListeners(SWT.Selection, new Event());
            waitFor(() -> texts(false).contains("No program is set up to open " + work.resolve("a.txt") + "."));
        }
    }

    // the program started on the repository as NorteRexMain starts it, without its server
    private void start(Path repository) throws Exception {
        // A settings file that fixes the git executable and turns off restoring windows, so only
        // the given repository opens.
        Files.writeString(temp.resolve("settings.properties"), "git.executable=/usr/bin/git\nstartup.restoreWindows=false\n",
                          StandardCharsets.UTF_8);
        final UserConfigStore userConfig = new UserConfigStore(temp.resolve("settings.properties"));
        Settings.setStore(userConfig);
        // Product info is set only once per JVM; later tests find a name and skip it.
        if (ProductInfo.getAppName() == null) {
            ProductInfo.init("NorteRex", "1", "https://www.vendor.example/", "1", "support@vendor.example");
        }
        display = new Display();
        // The theme is bound to the new display before any window is built.
        new ThemeBinder(display).setTheme(new ThemeManager(ThemeKeys.buildTheme(display, null)));
        app = new AppContext(0, new SshAskPassUiRegistry(),
                new AppState(new AppSettings(userConfig), new RepoMap(), new WindowGroups(List.of(), List.of())));
        final MainFrameController controller = new MainFrameController(app, (key, commit, context, cancel, progress, reporter) -> null,
                (key, line, commit, context, reporter) -> null);
        // Cleared before initialize, so no value left by an earlier test's window is in effect.
        MainFrameListener.CURRENT.set(null);
        controller.initialize();
        // Opening runs on the context's executor, like a start-up open; the wait below pumps
        // events until its tab appears.
        app.getExecutor().execute(() -> controller.openAtStartup(repository.toString(), false));
        waitFor(() -> texts(true).size() == 1);
        // The view is taken from the tab bar's pages; if several are StandardView, the last one
        // wins.
        for (Page page : app.getTabBar().getItems()) {
            if (page instanceof StandardView window) {
                view = window;
            }
        }
    }

    // the button among the open shells' widgets, found with the agent tests' finder
    private Button findButton(String text) {
        for (Shell shell : display.getShells()) {
            // Delegates to AgentSession2Test.button per shell and returns the first button found.
            final Button button = AgentSession2Test.button(shell, text);
            if (button != null) {
                return button;
            }
        }
        return null;
    }

    // the text field of the labelled TextField among the open shells' widgets
    private Text findText(String label) {
        for (Shell shell : display.getShells()) {
            final Text text = findText(shell, label);
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /**
     * Matches a Label whose text, with & mnemonic marks removed, equals label and whose next
     * sibling is a Text; "&Full Name" matches "Full Name". Otherwise it searches each child
     * depth-first and returns the first hit, or null.
     */
    private static Text findText(Control control, String label) {
        if (control instanceof Composite composite) {
            final Control[] children = composite.getChildren();
            for (int i = 0; i < children.length; i++) {
                if (children[i] instanceof Label l && label.equals(l.getText().replace("&", "")) && i + 1 < children.length && children[i + 1] instanceof Text text) {
                    return text;
                }
                final Text text = findText(children[i], label);
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    private TableItem findItem(String text) {
        for (Shell shell : display.getShells()) {
            final TableItem item = findItem(shell, text);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /**
     * In each table the item matches when BranchActionsTest.subject of it equals text; other
     * composites are searched depth-first, and the first match wins, or null when there is none.
     */
    static TableItem findItem(Control control, String text) {
        if (control instanceof Table table) {
            for (TableItem item : table.getItems()) {
                if (text.equals(BranchActionsTest.subject(item))) {
                    return item;
                }
            }
        } else if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                final TableItem item = findItem(child, text);
                if (item != null) {
                    return item;
                }
            }
        }
        return null;
    }

    // the repository tabs' labels, or the labels' texts, of the open shells
    private List<String> texts(boolean tabs) {
        final List<String> texts = new ArrayList<>();
        for (Shell shell : display.getShells()) {
            collect(shell, texts, tabs);
        }
        return texts;
    }

    private static void collect(Control control, List<String> texts, boolean tabs) {
        // A tab folder's items are taken and the folder is not descended into; a Label counts only
        // when tabs is false; any other composite is searched through its children.
        if (tabs && control instanceof TabFolder2 folder) {
            for (TabItem item : folder.getItems()) {
                texts.add(item.getText());
            }
        } else if (!tabs && control instanceof Label label) {
            texts.add(label.getText());
        } else if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                collect(child, texts, tabs);
            }
        }
    }

    private void waitFor(BooleanSupplier condition) {
        // Deadline 30,000 ms, 30 seconds from now; on timeout the failure message lists the open
        // tab labels.
        final long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out " + texts(true));
            // readAndDispatch returns false when no event is waiting; then a 50 ms timer ensures
            // sleep wakes again, so the condition is checked at least every 50 ms even if nothing
            // else happens.
            if (!display.readAndDispatch()) {
                display.timerExec(50, () -> {});
                display.sleep();
            }
        }
    }
}
