/*
 * Checks the git config reader against git itself: for each key, the value git config --get prints
 * must equal what Repository.getString returns. The tests cover syntax, quoting, continuation
 * lines and repeated keys in one file, include.path and includeIf.gitdir, and the user's global
 * file layered under the repository's. They also cover rereading a changed file, rejecting a
 * malformed file with its line number, and a fallback config that skips a broken system file.
 * Repository.create needs read() before lookups; Repository6.open hands out a config that is
 * already loaded.
 */
package norterex;

import static norterex.GitFixture.commit;
import static norterex.GitFixture.git;
import static norterex.GitFixture.init;
import static norterex.GitFixture.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading git config files: syntax, sections and subsections, booleans, includes and layers.
 */
class RepositoryTest {
    /**
     * Each test's folder also serves as the home whose .gitconfig is read as the global layer.
     */
    @TempDir
    Path temp;

    @Test
    void readsValuesAsGitDoes() throws Exception {
        Path file = temp.resolve("config");
        // The text holds a comment line, a trailing ';' comment, a key with no value, and a quoted
        // value with a space. It also has two remote subsections that differ only in case, a
        // dotted [branch.Main] header, a backslash line continuation, escapes inside quotes, and a
        // key set twice, for which git --get reports the last value.
        write(file, """
            # comment
            [core]
            \tBare = false ; trailing comment
            \tautocrlf
            [remote "origin"]
            \turl = "https://example.com/a b.git"
            \tfetch = +refs/heads/*:refs/remotes/origin/*
            [remote "Origin"]
            \turl = other
            [branch.Main]
            \tremote = origin
            [alias]
            \tlg = log --graph \\
            \t  --oneline
            \tesc = "tab\\there \\"quoted\\" # not a comment"
            [user]
            \tname = first
            \tname = second
            """);
        Repository config = Repository.create(file, FileSystemAccess.create(temp, null));
        config.read();
        // A key is split at its first and last dot: "remote.origin.url" has dots at 6 and 13,
        // giving section "remote", subsection "origin" and name "url"; "core.bare" has one dot at
        // 4, so first == last and the subsection is null.
        for (String key : List.of("core.bare", "remote.origin.url", "remote.origin.fetch", "remote.Origin.url", "branch.main.remote",
                                  "alias.lg", "alias.esc", "user.name")) {
            int first = key.indexOf('.');
            int last = key.lastIndexOf('.');
            String subsection = first == last ? null : key.substring(first + 1, last);
            assertEquals(git(temp, "config", "--file", file.toString(), "--get", key),
                         config.getString(key.substring(0, first), subsection, key.substring(last + 1)), key);
        }
        // Quoted subsections keep their case, so "ORIGIN" matches neither "origin" nor "Origin".
        assertNull(config.getString("remote", "ORIGIN", "url"), "subsections are case-sensitive");
        assertFalse(config.getBoolean("core", null, "bare", true));
        assertTrue(config.getBoolean("core", null, "autocrlf", false), "a key without value is true");
        // Both subsections of the same section are reported, as distinct names.
        assertEquals(Set.of("origin", "Origin"), config.getSubsections("remote"));
    }

    @Test
    void followsIncludesAndLayersAsGitDoes() throws Exception {
        Path work = init(temp, "work");
        commit(work, "one", "a.txt", "a\n");
        write(temp.resolve(".gitconfig"), "[user]\n\tname = global\n[x]\n\tfromGlobal = yes\n");
        write(temp.resolve("included/common.inc"), "[x]\n\tshared = included\n\tover = included\n");
        write(temp.resolve("included/gitdir.inc"), "[x]\n\tconditional = matched\n");
        write(temp.resolve("included/other.inc"), "[x]\n\tconditional = wrong\n");
        // A relative include path is taken from the folder of the file holding it: from work/.git,
        // "../.." reaches the test folder.
        git(work, "config", "include.path", "../../included/common.inc");
        // Set after the include line, so this later value is the one both git and the reader must
        // report for x.over.
        git(work, "config", "x.over", "repository");
        // A gitdir pattern without a leading slash may match anywhere in the path, so "work/.git"
        // matches this repository; the "elsewhere/" pattern does not, and its file's "wrong" value
        // must never appear.
        git(work, "config", "includeIf.gitdir:" + work.getFileName() + "/.git.path", temp.resolve("included/gitdir.inc").toString());
        git(work, "config", "includeIf.gitdir:elsewhere/.path", temp.resolve("included/other.inc").toString());

        // try-with-resources closes the repository at the end even when an assertion fails.
        try (Repository6 repository = Repository6.open(work, null, FileSystemAccess.create(temp, null))) {
            Repository config = repository.getConfig();
            for (String key : List.of("shared", "over", "conditional", "fromGlobal")) {
                assertEquals(git(work, "config", "--get", "x." + key), config.getString("x", null, key), key);
            }
            assertEquals("global", config.getString("user", null, "name"));

            // The file changes on disk after the first read; getConfig is called again and must
            // show the new value.
            git(work, "config", "x.over", "changed");
            assertEquals("changed", repository.getConfig().getString("x", null, "over"), "a changed file is read again");
        }
    }

    @Test
    void rejectsInvalidSyntax() throws Exception {
        Path file = temp.resolve("broken");
        write(file, "[core]\n\tbare = \"unterminated\n");
        Repository config = Repository.create(file, FileSystemAccess.create(temp, null));
        // The value opens a quote the line never closes, so read() throws, and the message must
        // name the second line of the file.
        AiConfigException error = assertThrows(AiConfigException.class, config::read);
        assertTrue(error.getMessage().contains("line 2"), error.getMessage());
    }

    @Test
    void aMalformedFileLeavesTheOtherFilesOfTheDefaultConfig() throws Exception {
        Path system = temp.resolve("etc/gitconfig");
        write(system, "[core]\n\tbare = \"unterminated\n");
        write(temp.resolve(".gitconfig"), "[user]\n\tname = global\n");
        // The second argument is the system config file: it is broken here, and the global
        // user.name must still be read.
        Repository config = Repository.openFallback(FileSystemAccess.create(temp, system));
        assertEquals("global", config.getString("user", null, "name"));
    }
}
