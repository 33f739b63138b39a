/*
 * Pins down the Strings helpers by example: splitting at any of several delimiter characters,
 * trimming chosen characters at chosen ends, truncating with an ellipsis, spotting surrogate
 * pairs, writing hex and decoding.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class StringsTest {
    @Test
    void splitsAtEachDelimiterCharacterAndDropsEmptyPartsUnlessKept() {
        // Each character of ", " is a delimiter on its own, so the comma alone splits; with keep
        // false, runs of delimiters and a trailing one give no empty parts, as the next line shows
        // too.
        assertEquals(List.of("develop", "feature", "release"), Strings.split("develop,feature,release", ", ", false));
        assertEquals(List.of("pick", "abc123", "msg"), Strings.split("pick  abc123 msg ", " ", false));
        // With keep true, "a,,b," gives an empty part between the two commas and another after the
        // last one.
        assertEquals(List.of("a", "", "b", ""), Strings.split("a,,b,", ",", true));
        assertEquals(List.of(), Strings.split("", ",", false));
    }

    @Test
    void trimsTheGivenCharactersOnlyAtTheRequestedEnds() {
        // The start set " " strips only the leading spaces, while the end set also removes the
        // trailing "\r\n".
        assertEquals("msg", Strings.trimChars("  msg \r\n", " ", " \r\n\t"));
        // The flags false, true trim only the end, so the leading newline and spaces stay.
        assertEquals("\n  text", Strings.trimChars("\n  text \t\r\n", " \t\r\n", false, true));
        assertEquals("text \n", Strings.strip(" \ttext \n", " \t", true, false));
        assertEquals("user", Strings.stripChar("''user'", '\''));
        assertEquals("line", Strings.stripTrailing("line\n\n", '\n'));
    }

    @Test
    void truncatesABuilderInPlaceEndingWithTheEllipsis() {
        StringBuilder text = new StringBuilder("Commit 1234567: a long title");
        // The limit of 12 includes the ellipsis: the 9 characters "Commit 12" plus "..." make 12.
        Strings.truncate(text, 12, "...");
        assertEquals("Commit 12...", text.toString());

        StringBuilder shortText = new StringBuilder("short");
        Strings.truncate(shortText, 12, "...");
        assertEquals("short", shortText.toString());

        // Keeps at most 3 characters from index 0; a string shorter than the limit comes back
        // whole.
        assertEquals("abc", Strings.truncate("abcdef", 0, 3));
        assertEquals("ab", Strings.truncate("ab", 0, 32));
    }

    @Test
    void findsSurrogatePairsOnlyWhereTheyStart() {
        String text = "a\uD83D\uDE00b";
        assertFalse(Strings.isSurrogateAt(text, 0));
        // True only at index 1, where a high surrogate starts a complete pair; the low half at 2
        // and a lone high surrogate both give false.
        assertTrue(Strings.isSurrogateAt(text, 1));
        assertFalse(Strings.isSurrogateAt(text, 2));
        assertFalse(Strings.isSurrogateAt("\uD83D", 0));
    }

    @Test
    void writesHexWithFixedDigitsAndSeparators() {
        // Pads with zeros to exactly 6 digits.
        assertEquals("00ff80", Strings.toHex(0xff80, 6));
        // Bytes are taken as unsigned, so -1 prints as ff; the true flag switches to upper case,
        // and " " goes between bytes.
        assertEquals("0aff", Strings.toHex(new byte[]{10, -1}, false));
        assertEquals("0A FF", Strings.toHex(new byte[]{10, -1}, true, " "));
    }

    @Test
    void passesHiddenStringsThroughUnchanged() {
        String hidden = "`uG.dXBkRmEGS/PiMEMl]C";
        assertEquals(hidden, Strings.decode(hidden));
    }
}
