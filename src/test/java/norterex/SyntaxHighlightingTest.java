/*
 * Renders sample lines through ColorRenderer and checks the ColorSegment given to each character:
 * the Java and shell samples get keyword, comment, string, escape and literal segments, an SQL
 * line stays entirely DEFAULT, and with the syntaxHighlighting setting stored as "false" Java
 * stays DEFAULT too. That setting comes from a store installed with Settings.setStore, which
 * resetStore clears after each test so it does not carry into the next.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyntaxHighlightingTest {
    @TempDir
    Path dir;

    @AfterEach
    void resetStore() {
        Settings.setStore(null);
    }

    @Test
    void javaAndShellScriptComeOutStyledAndOtherLanguagesPlain() {
        ItemList java = ItemList.of(
            "class Greeter {\n",
            "    // says hello\n",
            "    String text = \"a\\tb\";\n",
            "    int count = 42;\n",
            "}");
        ColorSegment[][] colors = ColorRenderer.render(java, Language.Java);
        assertStyled(colors, java, 0, "class", ColorSegment.keyword);
        assertStyled(colors, java, 1, "// says hello", ColorSegment.comment);
        assertStyled(colors, java, 2, "\"a", ColorSegment.string);
        assertStyled(colors, java, 2, "\\t", ColorSegment.escape);
        assertStyled(colors, java, 2, "b\"", ColorSegment.string);
        assertStyled(colors, java, 3, "42", ColorSegment.literal);
        // An identifier gets DEFAULT even on a line holding a literal.
        assertStyled(colors, java, 3, "count", ColorSegment.DEFAULT);

        ItemList shell = ItemList.of(
            "#!/bin/sh\n",
            "# greets\n",
            "if [ -n \"$1\" ]; then\n",
            "  msg=\"say \\\"hi\\\"\"\n",
            "  exit 42\n",
            "fi\n");
        colors = ColorRenderer.render(shell, Language.ShellScript);
        assertStyled(colors, shell, 1, "# greets", ColorSegment.comment);
        assertStyled(colors, shell, 2, "if", ColorSegment.keyword);
        assertStyled(colors, shell, 3, "\"say ", ColorSegment.string);
        // The \" inside the double-quoted shell string is an escape, while the opening "say run is
        // a string.
        assertStyled(colors, shell, 3, "\\\"", ColorSegment.escape);
        assertStyled(colors, shell, 4, "42", ColorSegment.literal);
        assertStyled(colors, shell, 5, "fi", ColorSegment.keyword);

        ItemList sql = ItemList.of("select 'x', 42 from t -- note\n");
        colors = ColorRenderer.render(sql, Language.SQL);
        // The whole line, newline included, must be DEFAULT despite its quoted string, number and
        // comment.
        assertStyled(colors, sql, 0, sql.get(0), ColorSegment.DEFAULT);
    }

    @Test
    void switchedOffSyntaxHighlightingLeavesTextPlain() {
        UserConfigStore store = new UserConfigStore(dir.resolve("settings.properties"));
        store.set("textEditors.syntaxHighlighting", "false");
        Settings.setStore(store);
        ItemList java = ItemList.of("class Greeter { int count = 42; }\n");
        assertStyled(ColorRenderer.render(java, Language.Java), java, 0, java.get(0), ColorSegment.DEFAULT);
    }

    private static void assertStyled(ColorSegment[][] colors, ItemList lines, int line, String part, ColorSegment expected) {
        // Checks the first occurrence of part; part must occur on the line, since a start of -1
        // makes copyOfRange throw.
        int start = lines.get(line).indexOf(part);
        ColorSegment[] actual = Arrays.copyOfRange(colors[line], start, start + part.length());
        ColorSegment[] wanted = new ColorSegment[part.length()];
        Arrays.fill(wanted, expected);
        assertEquals(Arrays.asList(wanted), Arrays.asList(actual), part);
    }
}
