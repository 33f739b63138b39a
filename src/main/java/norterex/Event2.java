/*
 * Interns action identifiers: of hands out one shared Event2 per id string, so equal ids give the
 * same object.
 */
package norterex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/** The identifier of an application action; one instance for each id. */
public final class Event2 {
    private static final Map<String, Event2> events = new ConcurrentHashMap<>();

    private final String actionId;

    private Event2(@NotNull String actionId) {
        this.actionId = actionId;
    }

    @NotNull
    public static Event2 of(@NotNull String actionId) {
        // computeIfAbsent on the concurrent map makes callers racing with one id all get the same
        // instance.
        return events.computeIfAbsent(actionId, Event2::new);
    }

    @NotNull
    public String getActionId() {
        return actionId;
    }

    @Override
    public String toString() {
        return actionId;
    }
}
