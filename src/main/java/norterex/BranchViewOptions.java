package norterex;

import org.jetbrains.annotations.NotNull;

/** The options of the "My History" branch list, kept with the user's preferences: which pull requests it shows and whether it groups branches. */
public final class BranchViewOptions {
    private static final String SHOW_MODE_KEY = "standard.branches.showPullRequests";
    private static final String GROUP_KEY = "standard.branches.group";

    private final @NotNull UserConfigStore store;

    public BranchViewOptions(@NotNull UserConfigStore store) {
        this.store = store;
    }

    public @NotNull ShowMode getShowMode() {
        String value = store.get(SHOW_MODE_KEY);
        for (ShowMode mode : ShowMode.values()) {
            if (mode.name().equals(value)) {
                return mode;
            }
        }
        return ShowMode.MINE;
    }

    public void setShowMode(@NotNull ShowMode mode) {
        store.set(SHOW_MODE_KEY, mode.name());
    }

    public boolean isGroupBranches() {
        return Boolean.parseBoolean(store.get(GROUP_KEY));
    }

    public void setGroupBranches(boolean group) {
        store.set(GROUP_KEY, String.valueOf(group));
    }
}
