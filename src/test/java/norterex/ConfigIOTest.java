/*
 * Writes hand-edited YAML and reads it with ConfigIO.readFile into an AgentEnvironment tree. It
 * checks plain and quoted scalars, a trailing comment, nested maps, a list of maps with unequal
 * indentation, and empty flow collections. It writes the tree back and reads it again to show
 * values survive. Each of five malformed texts must make readFile throw IOException.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of the settings files' YAML: what a hand-edited file may hold, and that what is written reads back. */
class ConfigIOTest {
    @TempDir
    Path dir;

    @Test
    void handEditedFileIsRead() throws Exception {
        Path file = dir.resolve("ai.yml");
        // In the file, '' inside single quotes is one quote. The double-quoted value carries \"
        // and \n escapes, since the text block turns \\ into one backslash. The second list item
        // has extra spaces after its dash.
        Files.writeString(file, """
                # settings edited by hand
                enabled: true
                limit: 12   # a comment after a value
                name: plain text
                quoted: 'it''s'
                nested:
                  model: "gpt \\"x\\"\\n"
                agents:
                - id: claude
                  enabled: false
                -   id: codex
                    options: {}
                empty: []
                """);
        AgentEnvironment root = ConfigIO.readFile(file);
        // The defaults passed here are the opposite of the expected values (false for a true
        // entry, true for a false one), so a missing key cannot pass the check.
        assertTrue(root.getBoolean("enabled", false));
        assertEquals(12, root.getInt("limit", 0));
        assertEquals("plain text", root.getString("name", null));
        assertEquals("it's", root.getString("quoted", null));
        assertEquals("gpt \"x\"\n", root.getChild("nested").getString("model", null));
        List<AgentEnvironment> agents = root.getList("agents").getItems();
        assertEquals(2, agents.size());
        assertEquals("claude", agents.get(0).getString("id", null));
        assertFalse(agents.get(0).getBoolean("enabled", true));
        assertEquals("codex", agents.get(1).getString("id", null));
        assertNotNull(agents.get(1).getChild("options"));
        assertTrue(root.getList("empty").isEmpty());

        // The rewrite is read back and checked on the nested map, a list item and a number.
        ConfigIO.writeFile(root, file);
        AgentEnvironment again = ConfigIO.readFile(file);
        assertEquals(root.getChild("nested").toMap(), again.getChild("nested").toMap());
        assertEquals("codex", again.getList("agents").getItems().get(1).getString("id", null));
        assertEquals(12, again.getInt("limit", 0));
    }

    @Test
    void brokenFilesAreRefused() throws Exception {
        // The cases are an indented key under a scalar value, a list at top level, an unclosed
        // double quote, a tab used for indentation, and a line with no key.
        for (String text : List.of("a: 1\n    b: 2\n", "- a: 1\n", "a: \"open\n", "\ta: 1\n", "just text\n")) {
            // The same file is overwritten for each case; the case's text serves as the assertion
            // message.
            Path file = dir.resolve("broken.yml");
            Files.writeString(file, text);
            assertThrows(IOException.class, () -> ConfigIO.readFile(file), text);
        }
    }
}
