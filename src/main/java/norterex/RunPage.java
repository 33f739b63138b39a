package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The last stored output lines of a run; {@code truncated} when the run has more. */
record RunPage(@NotNull List<OutputLine> lines, boolean truncated) {
}
