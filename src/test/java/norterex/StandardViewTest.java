package norterex;

import static norterex.MainMenuBuilderTest.mainShell;
import static norterex.MainMenuBuilderTest.startMainWindow;
import static norterex.MainMenuBuilderTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The standard window: its title, a tab that notices changes made outside the program, and a tab opened for a clone
 * that opens its repository once the clone is there; a second start while a dialog is open opens its path in a new window.
 */
class StandardViewTest {
    @TempDir
    Path temp;

    private Display display;

    @AfterEach
    void stopUi() {
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void titleNamesTheRepositoryTheProgramAndItsBuild() throws Exception {
        final Path repo = Files.createDirectories(temp.resolve("alpha"));
        assertEquals(0, new ProcessBuilder("git", "init", "-q", repo.toString()).inheritIO().start().waitFor());
        display = startMainWindow(temp, repo);

        final String version = ProductInfo2.getInstance().getFullVersionName();
        waitFor(display, () -> mainShell(display).getText().startsWith("alpha ("));
        assertEquals("alpha (" + repo + ") - NorteRex " + version, mainShell(display).getText());
    }

    @Test
    void aTabNoticesChangesMadeOutsideTheProgram() throws Exception {
        final Path repo = GitFixture.init(temp, "alpha");
        GitFixture.commit(repo, "A", "a.txt", "a");
        display = startMainWindow(temp, repo);
        waitFor(display, () -> texts(mainShell(display)).contains("A"));
        assertFalse(texts(mainShell(display)).contains("There are local changes."));

        // another program changes a file: the history pane's banner tells of the local changes, without a refresh by hand
        GitFixture.write(repo.resolve("a.txt"), "changed");
        waitFor(display, () -> texts(mainShell(display)).contains("There are local changes."));
    }

    @Test
    void aTabOpenedForACloneShowsItRunningAndOpensTheRepositoryAfterIt() throws Exception {
        final Path repo = Files.createDirectories(temp.resolve("alpha"));
        assertEquals(0, new ProcessBuilder("git", "init", "-q", repo.toString()).inheritIO().start().waitFor());
        display = startMainWindow(temp, repo);
        final StandardView view = (StandardView) ((MainFrameController) MainFrameListener.CURRENT.get()).context.getTabBar().getItems()
                .stream().filter(page -> page instanceof StandardView).findFirst().orElseThrow();

        final Path target = temp.resolve("beta");
        final CloneHandler cloner = (CloneHandler) view.cloneRepository(new Repository5(target, "beta"), RepoUrl.parse("file://" + repo));
        final List<String> opened = new ArrayList<>();
        final CloneOperation clone = cloner.repoHolder.createCloneOperation(() -> opened.add("opened"));

        clone.started(ProgressSink.NONE);
        waitFor(display, () -> texts(mainShell(display)).stream().anyMatch(text -> text.startsWith("Cloning into " + target + " from ")));
        assertFalse(cloner.repoHolder.isReady(false));

        clone.finished();
        assertEquals(List.of("opened"), opened);
        assertTrue(cloner.repoHolder.isReady(false));
    }

    @Test
    void aSecondStartOrLogRequestWhileAboutIsOpenShowsItsPathAsATabOfANewWindow() throws Exception {
        final Path beta = GitFixture.init(temp, "beta");
        final Path gamma = GitFixture.init(temp, "gamma");
        display = startMainWindow(temp, GitFixture.init(temp, "alpha"));
        final MainFrameController controller = (MainFrameController) MainFrameListener.CURRENT.get();
        final Shell first = mainShell(display);
        LocalActionsTest.choose(display, MainMenuBuilderTest.menu(first.getMenuBar(), "Help"), "About");
        waitFor(display, () -> first.getShells().length > 0);

        // a second start with a path (the server hands it over off the UI thread) and a `log` request without a file
        new Thread(() -> controller.handleUrl(beta.toString())).start();
        new LogCommand(controller, Runnable::run).execute(List.of(gamma.toString(), ""));
        final TabBar windows = controller.context.getTabBar();
        // not in the window with About open: the windows made for them show them as their tabs
        waitFor(display, () -> windows.getItems().stream().filter(page -> ((Tab) page).getShell() != first)
                .mapToInt(page -> ((Tab) page).getRepositories().size()).sum() == 2);
    }

    /** The texts the visible labels, text fields and table rows show. */
    private static List<String> texts(Control control) {
        final List<String> texts = new ArrayList<>();
        if (!control.isVisible()) {
            return texts;
        }
        if (control instanceof Label label) {
            texts.add(label.getText());
        } else if (control instanceof StyledText text) {
            texts.add(text.getText());
        } else if (control instanceof Table table) {
            for (TableItem item : table.getItems()) {
                texts.add(BranchActionsTest.subject(item));
            }
        } else if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                texts.addAll(texts(child));
            }
        }
        return texts;
    }
}
