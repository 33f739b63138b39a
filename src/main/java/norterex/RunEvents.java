package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The output lines loaded for one run; {@code truncated} when earlier lines were left out. */
record RunEvents(@NotNull List<OutputLine> lines, boolean truncated) {
}
