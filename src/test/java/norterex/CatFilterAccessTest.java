/*
 * Runs CatFilterAccess against repositories built with the git command line and checks its reads
 * and attribute lookups against what git itself produces. Each test builds a Config2 for the work
 * tree; the reading tests also build a CatFilterAccess on one shared cached thread pool, which is
 * shut down after each test. The attribute test compares the values FilterResolver collects with
 * git check-attr output for several paths, once without and once with the HEAD commit id.
 */
package norterex;

import static norterex.GitFixture.commit;
import static norterex.GitFixture.git;
import static norterex.GitFixture.gitBytes;
import static norterex.GitFixture.init;
import static norterex.GitFixture.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading files through the clean and smudge filters their attributes name, run as git runs them.
 */
class CatFilterAccessTest {
    @TempDir
    Path temp;

    /**
     * Shared by every CatFilterAccess the tests create; stop shuts it down after each test.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @AfterEach
    void stop() {
        executor.shutdownNow();
    }

    @Test
    void runsSmudgeAndCleanFiltersOfTheAttributes() throws Exception {
        Path work = init(temp, "work");
        // The smudge filter uppercases and the clean filter lowercases, so the case of a result
        // shows which filters ran: stored blobs are lowercase, and smudged text is uppercase.
        git(work, "config", "filter.upper.smudge", "tr a-z A-Z");
        git(work, "config", "filter.upper.clean", "tr A-Z a-z");
        // The attributes apply filter=upper to every .txt file, then plain.txt -filter unsets it
        // for that one file; the %f in a.txt is ordinary content, which the smudge filter simply
        // uppercases to %F.
        commit(work, "one", ".gitattributes", "*.txt filter=upper\nplain.txt -filter\n", "a.txt", "hello %f\n", "plain.txt", "plain\n",
               "dir/b.txt", "nested\n");
        Config2 config = new Config2(work, null, FileSystemAccess.create(temp, null), IndexSnapshotHolder::new, RepositoryCacheFactory.DEFAULT,
                                     OpenMode2.DEFAULT);
        CatFilterAccess access = new CatFilterAccess(config, 10, new GitExecutable(Path.of("git")), null, executor, CancelToken.NONE);

        // With the filter flag true, reads from the index and from HEAD alike return smudged
        // uppercase text, including a nested path.
        assertEquals("HELLO %F\n", read(access, "a.txt", FileSource.INDEX, true));
        assertEquals("NESTED\n", read(access, "dir/b.txt", FileSource.HEAD, true));
        // With the filter flag false, the stored lowercase blob comes back unchanged.
        assertEquals("nested\n", read(access, "dir/b.txt", FileSource.HEAD, false));
        assertEquals("plain\n", read(access, "plain.txt", FileSource.INDEX, true), "the later line unsets the filter");
        // a second read comes from the cache
        assertEquals("HELLO %F\n", read(access, "a.txt", FileSource.INDEX, true));

        // The working file is written in mixed case; the expected MIXED shows it is first cleaned
        // to lowercase and then smudged to uppercase.
        write(work.resolve("a.txt"), "MiXeD\n");
        Object working = access.readWorkingFile(work.resolve("a.txt"), RelativePath.of("a.txt"), true,
                                                stream -> new String(GitFixture.readAll(stream), StandardCharsets.UTF_8));
        assertEquals("MIXED\n", working, "cleaned, then smudged");
        // git check-attr confirms that git itself sees filter=upper on a.txt, which shows the
        // fixture is set up as the reads above assume.
        assertEquals("filter: upper",
                     git(work, "check-attr", "filter", "a.txt").replace("a.txt: ", ""));
    }

    // a file taken out of the index (git rm --cached) is still a file of HEAD
    @Test
    void aFileRemovedFromTheIndexIsStillAFileOfHead() throws Exception {
        Path work = init(temp, "unstaged");
        commit(work, "one", "a.txt", "a\n");
        git(work, "rm", "-q", "--cached", "a.txt");
        Config2 config = new Config2(work, null, FileSystemAccess.create(temp, null), IndexSnapshotHolder::new, RepositoryCacheFactory.DEFAULT,
                                     OpenMode2.DEFAULT);
        CatFilterAccess access = new CatFilterAccess(config, 10, new GitExecutable(Path.of("git")), null, executor, CancelToken.NONE);

        // The index no longer has an entry for the path and reports null, while HEAD still reports
        // the committed file.
        assertEquals(null, access.getFileState(RelativePath.of("a.txt"), FileSource.INDEX));
        assertEquals(FileState.FILE, access.getFileState(RelativePath.of("a.txt"), FileSource.HEAD));
    }

    @Test
    void resolvesAttributesAsGitDoes() throws Exception {
        Path work = init(temp, "attrs");
        // A *.bin rule in .git/info/attributes adds an attribute source that sits outside the
        // committed tree.
        write(work.resolve(".git/info/attributes"), "*.bin eol=crlf\n");
        // The attributes cover a macro ([attr]generated), a root-anchored pattern (/top.txt), a **
        // pattern, the binary macro, and a nested .gitattributes that unsets eol with ! and
        // overrides linguist for sub/.
        commit(work, "one",
               ".gitattributes", "[attr]generated -diff linguist=yes\n*.txt text eol=lf\n/top.txt -text\ndocs/**/*.md filter=md\n*.gen generated\n*.bin binary\n",
               "sub/.gitattributes", "*.txt !eol linguist=no\n",
               "top.txt", "t\n", "sub/top.txt", "s\n", "sub/x.txt", "x\n", "docs/a/b/c.md", "m\n", "docs/c.md", "m\n", "f.gen", "g\n", "f.bin", "b\n");
        Config2 config = new Config2(work, null, FileSystemAccess.create(temp, null), IndexSnapshotHolder::new, RepositoryCacheFactory.DEFAULT,
                                     OpenMode2.DEFAULT);
        for (String path : List.of("top.txt", "sub/top.txt", "sub/x.txt", "docs/a/b/c.md", "docs/c.md", "f.gen", "f.bin")) {
            for (FilterResolver resolver : List.of(FilterResolver.resolve(RelativePath.of(path), config),
                                                   FilterResolver.resolve(RelativePath.of(path), config.resolveHeadId(), config))) {
                StringBuilder attributes = new StringBuilder();
                // Each collected attribute is written as "path: name: value", with null mapped to
                // unspecified and the SET and UNSET markers to set and unset, so the lines match
                // the format of check-attr output.
                resolver.collect(RelativePath.of(path), new CollectorBase("text", "eol", "filter", "diff", "working-tree-encoding", "linguist") {
                    @Override
                    public boolean collect(Attribute attribute, RelativePath p) {
                        AttributeValue value = attribute.value();
                        attributes.append(path).append(": ").append(attribute.name()).append(": ")
                                  .append(value == null ? "unspecified" : value == AttributeValue.SET ? "set" : value == AttributeValue.UNSET ? "unset" : value.value())
                                  .append('\n');
                        return true;
                    }
                });
                // Unspecified lines are dropped on both sides, so only attributes that resolved to
                // a value are compared, in the order each side lists them.
                String expected = new String(gitBytes(work, null, "check-attr", "text", "eol", "filter", "diff", "working-tree-encoding", "linguist", "--", path),
                                             StandardCharsets.UTF_8).lines().filter(l -> !l.endsWith(": unspecified"))
                                  .map(l -> l + "\n").reduce("", String::concat);
                String actual = attributes.toString().lines().filter(l -> !l.endsWith(": unspecified")).map(l -> l + "\n").reduce("", String::concat);
                assertEquals(expected, actual, path);
            }
        }
    }

    /**
     * The callback decodes the whole stream as UTF-8, and its String is cast back from the Object
     * that readWithFilter returns.
     */
    private static String read(CatFilterAccess access, String path, FileSource source, boolean filter) throws RepositoryException {
        return (String) access.readWithFilter(RelativePath.of(path), source, filter,
                                              stream -> new String(GitFixture.readAll(stream), StandardCharsets.UTF_8));
    }
}
