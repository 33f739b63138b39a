/*
 * Creates a one-commit repository and opens it through ClientEnvironmentFactory. It then changes
 * the work tree in three steps, calling CleanCheckSupport.checkClean after each one, and asserts
 * whether a LocalChangesException is thrown.
 */
package norterex;

import static norterex.GitFixture.commit;
import static norterex.GitFixture.git;
import static norterex.GitFixture.init;
import static norterex.GitFixture.write;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A command that needs a clean work tree stops while files are changed or staged; untracked files don't stop it. */
class CleanCheckSupportTest {
    @TempDir
    Path temp;

    @Test
    void changedOrStagedFilesStopTheCommandUntrackedOnesDoNot() throws Exception {
        Path work = init(temp, "work");
        commit(work, "one", "a.txt", "a\n");
        Repository7 repository = new ClientEnvironmentFactory(Path.of("git"), FileSystemAccess.create(temp, null))
                .createClientEnvironment(new RepositoryLocation(work));

        // An untracked file alone must pass the check.
        write(work.resolve("new.txt"), "untracked\n");
        assertDoesNotThrow(() -> CleanCheckSupport.checkClean("rebasing", repository));

        // A modified tracked file that is not yet staged must stop it.
        write(work.resolve("a.txt"), "changed\n");
        assertThrows(LocalChangesException.class, () -> CleanCheckSupport.checkClean("rebasing", repository));

        // Once the same change is staged, so the work tree matches the index but the index differs
        // from HEAD, the check must still throw.
        git(work, "add", "a.txt");
        assertThrows(LocalChangesException.class, () -> CleanCheckSupport.checkClean("rebasing", repository));
    }
}
