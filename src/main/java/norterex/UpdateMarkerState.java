package norterex;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/** The finished update intervals and the start times of still open updates of an Agent conversation storage. */
record UpdateMarkerState(@NotNull List<TimeInterval> intervals, @NotNull Map<UUID, Long> activeUpdates) {
}
