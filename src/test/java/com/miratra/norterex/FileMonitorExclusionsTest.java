package com.miratra.norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norterex.DirectoryExclusion;
import norterex.ErrorLog;
import norterex.Notifier;
import norterex.TabBar;

/**
 * The file monitor's exclusions (what AppContext hands FileMonitor2): git's ignored folders of a work tree and the
 * other work trees registered below it are not watched; the work tree, tracked folders and .git are; changes of
 * .gitignore and info/exclude are the config files that renew them.
 */
class FileMonitorExclusionsTest {
    @TempDir
    Path temp;

    @Test
    void ignoredFoldersAndNestedWorkTreesAreExcluded() throws Exception {
        final Path work = temp.resolve("work");
        Files.createDirectories(work.resolve("src"));
        Files.createDirectories(work.resolve("target/classes"));
        Files.createDirectories(work.resolve("nested"));
        Files.writeString(work.resolve(".gitignore"), "target/\n");
        Files.writeString(work.resolve("target/classes/A.class"), "x");
        assertEquals(0, new ProcessBuilder("git", "init", "-q").directory(work.toFile()).inheritIO().start().waitFor());

        final Display display = new Display();
        try {
            final FileMonitorExclusions exclusions = new FileMonitorExclusions(new Notifier(new ErrorLog(), new TabBar()),
                    () -> Path.of("git"), root -> Set.of(work.resolve("nested")));
            final DirectoryExclusion exclusion = exclusions.getDirectoryExclusion(work);
            assertTrue(exclusion.isDirectoryExcluded(work.resolve("target")));
            assertTrue(exclusion.isDirectoryExcluded(work.resolve("target/classes")));
            assertTrue(exclusion.isDirectoryExcluded(work.resolve("nested")));
            assertFalse(exclusion.isDirectoryExcluded(work));
            assertFalse(exclusion.isDirectoryExcluded(work.resolve("src")));
            assertFalse(exclusion.isDirectoryExcluded(work.resolve(".git")));
            // told once, in the notice shown with the next window
            assertTrue(exclusions.exclusionNotified);

            assertTrue(exclusions.isExcluded(work.resolve(".gitignore")));
            assertTrue(exclusions.isExcluded(work.resolve(".git/info/exclude")));
            assertFalse(exclusions.isExcluded(work.resolve("src/A.java")));
        } finally {
            display.dispose();
        }
    }
}
