/*
 * Declares the string property that WordCaretMovement reads to choose word-wise caret movement.
 * The default, "system", maps to no WordBoundary and leaves the platform behaviour, and
 * needsRestart=false matches the fresh read on each event.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescS;
import com.miratra.q.core.prop.StringProperty;

class WordCaretTypeDesc extends @QPropDescS(
    key = "styledtext.wordCaretMovementType",
    def = "system",
    options = "system,win,gtk,mac,word-boundaries",
    needsRestart = false,
    desc =
        "This option defines how the caret is moved word-wise: "
            + "system = system default, "
            + "win = word start (Windows), "
            + "gtk = left: word or puntuation start, right: word or punctuation end (Linux), "
            + "mac = left: word start, right: word end (MacOS), "
            + "word-boundaries = word start and end."
) StringProperty {
}
