package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The window groups of the last session, reopened at start, and the groups the user saved. */
public final class WindowGroups {
    @NotNull
    private final Groups groups;
    @NotNull
    private final Groups savedGroups;
    // where the open windows' groups are written for the next start (none: they are not kept)
    @Nullable
    private final WindowStateStore store;

    public WindowGroups(@NotNull Collection open, @NotNull Collection saved) {
        this(open, saved, null);
    }

    public WindowGroups(@NotNull Collection open, @NotNull Collection saved, @Nullable WindowStateStore store) {
        groups = new Groups(open);
        savedGroups = new Groups(saved);
        this.store = store;
    }

    /** Writes the groups of the open main windows among the pages, for the next start to reopen. */
    public void saveOpen(@NotNull Collection<Page> pages) {
        if (store == null) {
            return;
        }
        final List<WindowState> states = new ArrayList<>();
        for (Page page : pages) {
            if (page instanceof StandardView window) {
                final WindowState state = window.createSelection();
                if (state != null) {
                    states.add(state);
                }
            }
        }
        store.saveWindowStates(states);
    }

    /** Writes the window groups for the next start to reopen (an empty list: none is reopened). */
    public void publish(@NotNull Collection<WindowState> states) {
        if (store != null) {
            store.saveWindowStates(states);
        }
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
