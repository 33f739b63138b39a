package norterex;

import org.jetbrains.annotations.NotNull;

/** A piece of the output text that sanitizing changed: where it is, how long, and the text it stands for. */
record ReplacedSpan(int offset, int length, @NotNull String source) {
}
