/*
 * Drives the running main window through its Repository menu to clone and to initialize
 * repositories, then checks the git result on disk, the tab labels, the window title and the
 * program's repository map. Each test starts the window with MainMenuBuilderTest.startMainWindow,
 * answers dialogs by their keys with RemoteActionsTest.answer, and polls with until while the
 * display keeps dispatching; stopUi closes the window after every test. The SSH test runs an
 * in-process Apache MINA SSHD server and writes its host key into the temporary home that ownHome
 * installs before any test runs.
 */
package norterex;

import static norterex.GitFixture.git;
import static norterex.MainMenuBuilderTest.mainShell;
import static norterex.MainMenuBuilderTest.menu;
import static norterex.RemoteActionsTest.answer;
import static norterex.RemoteActionsTest.choose;
import static norterex.RemoteActionsTest.dialog;
import static norterex.RemoteActionsTest.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Repository > Clone over file:// and over ssh:// (through the program's SSH relay, with the password typed into its prompt)
 * and Repository > Initialize in the running window: each repository opens in a tab.
 */
class RepositoryCreationActionsTest {
    /**
     * Per-test folder that holds the source repositories, the clones and whatever the window is
     * started with.
     */
    @TempDir
    Path temp;

    // the user's home, where the program's SSH client reads the known hosts (read once a process, before the start)
    @TempDir
    static Path home;

    /**
     * Set by each test when it starts the window, and handed to stopMainWindow after it.
     */
    private Display display;

    @BeforeAll
    static void ownHome() {
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void stopUi() {
        MainMenuBuilderTest.stopMainWindow(display);
        // Puts the logger back on standard error, because cloneOpensInATab points it at a byte
        // buffer and later tests would otherwise keep logging into that buffer.
        LoggerFactory.configure(System.err, LoggerFactory.WARN);
    }

    @Test
    void cloneOpensInATab() throws Exception {
        // One commit, so that HEAD resolves in the source and the clone's HEAD can be compared
        // with it.
        final Path source = GitFixture.init(temp, "source");
        GitFixture.commit(source, "first", "a.txt", "one\n");
        final RepoMap known = new RepoMap();
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Warnings go into log, which the last assertion searches; the print stream flushes on
        // each write, so the buffer holds them when it is read.
        LoggerFactory.configure(new PrintStream(log, true), LoggerFactory.WARN);
        // known is the map the window is started with, so the test can watch the clone being added
        // to it.
        display = MainMenuBuilderTest.startMainWindow(temp, source, known);
        final Menu repository = menu(mainShell(display).getMenuBar(), "Repository");

        choose(display, repository, "Clone...");
        answer(display, "stdCloneUrl", source.toUri().toString(), "Continue");
        // The parent folder copies is not created by the test.
        final Path clone = temp.resolve("copies/cloned");
        answer(display, "stdCloneFolder", clone.toString(), "Clone");
        // the tab shows the clone running, then the cloned repository
        until(display, () -> git(clone, "rev-parse", "HEAD").equals(git(source, "rev-parse", "HEAD")));
        // Substring checks on the tab labels and the title; the progress text "clone into" must
        // also be gone, so the wait ends only after the tab has switched to the cloned repository.
        until(display, () -> tabs(mainShell(display)).contains("cloned") && mainShell(display).getText().contains("cloned")
                             && !RemoteActionsTest.texts(mainShell(display)).contains("clone into"));
        // Git records the URL as given, so origin must be exactly the URI string that was typed.
        assertEquals(source.toUri().toString(), git(clone, "config", "remote.origin.url"));
        // known as an opened one is (Recent Repositories, Remove, the next start)
        until(display, () -> known.get(clone) != null);
        // the cloning tab's badge is not read before its repository is there
        assertFalse(log.toString().contains("Could not locate"), log.toString());
    }

    @Test
    void aFailedCloneTellsGitsReasonAndLeavesNoTab() throws Exception {
        // No repository map is passed here, since only the error dialog and the tabs are checked.
        display = MainMenuBuilderTest.startMainWindow(temp, GitFixture.init(temp, "source"));

        choose(display, menu(mainShell(display).getMenuBar(), "Repository"), "Clone...");
        // The URL names a folder that does not exist, so git itself fails and the dialog reports
        // its message.
        answer(display, "stdCloneUrl", temp.resolve("missing.git").toUri().toString(), "Continue");
        answer(display, "stdCloneFolder", temp.resolve("missing").toString(), "Clone");
        // Waits for the dialog keyed sgCloneFailed and gathers the texts it shows.
        final String message = RemoteActionsTest.texts(dialog(display, "sgCloneFailed"));
        assertTrue(message.contains("does not appear to be a git repository"), message);
        // The target folder's name must not be left among the tab labels once the failure has been
        // reported.
        until(display, () -> !tabs(mainShell(display)).contains("missing"));
    }

    @Test
    void sshCloneAsksForThePasswordAndOpensInATab() throws Exception {
        final Path source = GitFixture.init(temp, "source");
        GitFixture.commit(source, "first", "a.txt", "one\n");
        // an SSH server on a loopback port that lets git in with a password and runs its command
        final SshServer sshd = SshServer.setUpDefaultServer();
        // Listens on loopback only; the port is chosen when the server starts and read later with
        // getPort.
        sshd.setHost("127.0.0.1");
        // A host key generated for this run; its public half is written to known_hosts below, so
        // host key checking succeeds without a question.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only user git with password s3cret is let in, the same password typed into the prompt
        // later.
        sshd.setPasswordAuthenticator((user, password, session) -> user.equals("git") && password.equals("s3cret"));
        // Each exec request runs its command line through sh -c, so the git command the client
        // sends runs against the local file system.
        sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "sh", "-c", command).createShell(channel));
        sshd.start();
        // Handed to the window for the SSH relay and closed in the finally block.
        final PipeServer server = new PipeServer();
        try {
            // loadKeys(null) yields the generated key pair; PublicKeyEntry.toString renders its
            // public key in the OpenSSH one-line form that known_hosts entries use.
            final String hostKey = PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
            Files.createDirectories(home.resolve(".ssh"));
            Files.writeString(home.resolve(".ssh/known_hosts"), "[127.0.0.1]:" + sshd.getPort() + " " + hostKey + "\n");
            display = MainMenuBuilderTest.startMainWindow(temp, source, new RepoMap(), server);

            choose(display, menu(mainShell(display).getMenuBar(), "Repository"), "Clone...");
            final String url = "ssh://git@127.0.0.1:" + sshd.getPort() + source;
            answer(display, "stdCloneUrl", url, "Continue");
            final Path clone = temp.resolve("copies/over-ssh");
            answer(display, "stdCloneFolder", clone.toString(), "Clone");
            // The password prompt, keyed sgSshAskPass, comes only after the folder step, once git
            // connects through the relay.
            answer(display, "sgSshAskPass", "s3cret", "Continue");
            until(display, () -> git(clone, "rev-parse", "HEAD").equals(git(source, "rev-parse", "HEAD")));
            until(display, () -> tabs(mainShell(display)).contains("over-ssh") && mainShell(display).getText().contains("over-ssh"));
            assertEquals(url, git(clone, "config", "remote.origin.url"));
        } finally {
            // Runs even when an assertion fails: the relay is closed first, then the SSH server
            // stops; the window itself is closed afterwards by stopUi.
            server.close();
            sshd.stop();
        }
    }

    @Test
    void initializedRepositoryOpensInATab() throws Exception {
        final Path first = GitFixture.init(temp, "first");
        final RepoMap known = new RepoMap();
        display = MainMenuBuilderTest.startMainWindow(temp, first, known);

        choose(display, menu(mainShell(display).getMenuBar(), "Repository"), "Initialize...");
        final Path created = temp.resolve("made");
        answer(display, "stdInitFolder", created.toString(), "Initialize");
        // Git prints the top level with symbolic links resolved, so it is compared with toRealPath
        // of the folder rather than the path as built.
        until(display, () -> git(created, "rev-parse", "--show-toplevel").equals(created.toRealPath().toString()));
        until(display, () -> tabs(mainShell(display)).contains("made") && mainShell(display).getText().contains("made"));
        assertEquals(true, Files.isDirectory(created.resolve(".git")));
        // The new repository must land in the map the window was started with.
        until(display, () -> known.get(created) != null);
    }

    // the labels of the repository tabs in the control
    private static String tabs(Control control) {
        // Depth-first walk: a TabFolder2 adds its item labels, one per line, and is not descended
        // into; other composites are searched child by child; any other control adds nothing.
        // Callers test the result with contains, so a label matches as a substring.
        final StringBuilder texts = new StringBuilder();
        if (control instanceof TabFolder2 folder) {
            for (TabItem item : folder.getItems()) {
                texts.append(item.getText()).append('\n');
            }
        } else if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                texts.append(tabs(child));
            }
        }
        return texts.toString();
    }
}
