/*
 * Tests how ToolConfig persists tools in a temporary config folder. The first test loads the empty
 * folder and then calls removeObsoleteTools, after which tools exist and tools.yml has been
 * written. It then reloads twice and checks that the defaults are not added a second time and that
 * a removal saved through updateTools survives a reload. The second test writes one tool with
 * writeTools and reads it back with readTools, checking its fields and its file filter.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The external tools kept in tools.yml: default tools added once, the user's changes kept across starts. */
class ToolConfigTest {
    @TempDir
    Path configDir;

    @Test
    void defaultToolsAreAddedOnceAndDeletionsAreKept() throws Exception {
        // A fresh load of an empty folder has no tools yet; they appear only after
        // removeObsoleteTools runs.
        ToolConfig config = ToolConfig.load(configDir, ConfigFormat.YAML, new HashSet<>());
        assertTrue(config.getTools().isEmpty());

        // The supplier passed in always yields null.
        config.removeObsoleteTools(() -> null);
        List<Tool> defaults = new ArrayList<>(config.getTools());
        assertFalse(defaults.isEmpty());
        assertTrue(Files.isRegularFile(configDir.resolve("tools.yml")));

        // a later start reads the same tools and adds no default twice
        ToolConfig reloaded = ToolConfig.load(configDir, ConfigFormat.YAML, new HashSet<>());
        reloaded.removeObsoleteTools(() -> null);
        // The defaults are compared by label and in order, so a default added twice would show up
        // here as an extra entry.
        assertEquals(labels(defaults), labels(reloaded.getTools()));

        // the user deletes the first tool: it stays deleted on the next start
        List<Tool> kept = new ArrayList<>(reloaded.getTools());
        // The first default is dropped from the copy, and updateTools saves the shortened list.
        Tool deleted = kept.removeFirst();
        reloaded.updateTools(kept);

        ToolConfig third = ToolConfig.load(configDir, ConfigFormat.YAML, new HashSet<>());
        third.removeObsoleteTools(() -> null);
        assertEquals(labels(kept), labels(third.getTools()));
        // The deleted default must not come back when removeObsoleteTools runs on the third load.
        assertFalse(labels(third.getTools()).contains(deleted.getLabel()));
    }

    @Test
    void toolsExportedToAFileAreReadBack() throws Exception {
        // The label holds double quotes, so the round trip checks that they survive writing and
        // reading.
        Tool tool = Tool.create("grep", "Find \"TODO\"", "/usr/bin/grep", "-rn TODO ${filePath}");
        tool.setEnabled(true).setFilter("*.java *.md").setTarget(ToolTarget.BOTH);
        Path file = configDir.resolve("exported.yml");
        ToolConfig.writeTools(List.of(tool), file);

        List<Tool> read = ToolConfig.readTools(file);
        assertEquals(1, read.size());
        Tool back = read.getFirst();
        assertEquals("grep", back.getId());
        assertEquals("Find \"TODO\"", back.getLabel());
        assertEquals("-rn TODO ${filePath}", back.getCommand().getArguments());
        // The filter holds two patterns separated by a space: readme.md matches "*.md", while
        // Main.class matches neither pattern.
        assertTrue(back.matches("readme.md", false));
        assertFalse(back.matches("Main.class", false));
    }

    private static List<String> labels(List<Tool> tools) {
        return tools.stream().map(Tool::getLabel).toList();
    }
}
