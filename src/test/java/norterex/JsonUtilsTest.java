/*
 * Tests how JsonUtils turns a command line into arguments. splitCommandLine splits at white space
 * outside quotes. parseArguments and parseArgs also fill in ${name} references through a lookup
 * function, and fall back to a default value when a name has no value. parseVariables and parse
 * list the referenced names, and quote writes a JSON string literal.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonUtilsTest {
    @Test
    void splitsAnArgumentLineAtWhiteSpaceOutsideQuotes() throws ParseException {
        // Double quotes, single quotes and a backslash before a space or quote each keep text in
        // one argument, and an empty quoted pair gives an empty argument.
        assertEquals(List.of("-c", "model=${model}", "a b", "c d", "e f", "", "x\"y"),
                     JsonUtils.splitCommandLine("-c model=${model}  \"a b\" 'c d' e\\ f \"\" x\\\"y", null, null));
        // A backslash before an ordinary letter stays literal, so Windows paths come through
        // unchanged.
        assertEquals(List.of("C:\\tools\\codex.exe", "--flag"), JsonUtils.splitCommandLine("C:\\tools\\codex.exe --flag", null, null));
        assertThrows(ParseException.class, () -> JsonUtils.splitCommandLine("--prompt \"open", null, null));
    }

    @Test
    void replacesVariablesInsideTheirArgument() throws ParseException {
        Map<String, String> variables = Map.of("model", "gpt 5", "dir", "/repo");
        // The value "gpt 5" keeps its space inside one argument, which shows that substitution
        // happens after the line is split.
        assertEquals(List.of("-c", "model=gpt 5", "--cd", "/repo/sub"),
                     JsonUtils.parseArguments("-c model=${model} --cd ${dir}/sub", variables::get, null));
        assertEquals(List.of("-x", "none"), JsonUtils.parseArgs("-x ${missing}", variables::get, "none"));
        assertThrows(ParseException.class, () -> JsonUtils.parseArgs("-x ${missing}", variables::get, null));
        assertThrows(ParseException.class, () -> JsonUtils.parseArgs("-x ${model", variables::get, null));
    }

    @Test
    void listsTheVariablesOfALine() throws ParseException {
        // Names come back in the order they appear, duplicates included, and quoted references
        // count too.
        assertEquals(List.of("model", "serviceTier", "model"),
                     JsonUtils.parseVariables("-c model=${model} -c service_tier=${serviceTier} '${model}'"));
        String line = "-c model_context_window=" + JsonUtils.placeholder("contextWindow");
        assertEquals(List.of("contextWindow"), JsonUtils.parse(line));
    }

    @Test
    void quotesAsAJsonString() {
        assertEquals("\"agentConfigDir\"", JsonUtils.quote("agentConfigDir"));
        assertEquals("\"a\\\"b\\\\c\\n\"", JsonUtils.quote("a\"b\\c\n"));
    }
}
