package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The window groups of the last session, reopened at start, and the groups the user saved. */
public final class WindowGroups {
    @NotNull
    private final Groups groups;
    @NotNull
    private final Groups savedGroups;

    public WindowGroups(@NotNull Collection open, @NotNull Collection saved) {
        groups = new Groups(open);
        savedGroups = new Groups(saved);
    }

    @NotNull
    public Groups getGroups() {
        return groups;
    }

    @NotNull
    public Groups getSavedGroups() {
        return savedGroups;
    }

    /** A list of window groups, each the repositories of one window. */
    public static final class Groups {
        private final List<WindowState> states;

        Groups(@NotNull Collection states) {
            this.states = new ArrayList<>((Collection<WindowState>) states);
        }

        @NotNull
        public Collection<WindowState> getAll() {
            return List.copyOf(states);
        }
    }
}
