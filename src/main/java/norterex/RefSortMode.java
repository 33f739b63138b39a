package norterex;

import org.jetbrains.annotations.NotNull;

/** The order of the refs tree (All Branches + Tags); kept in the window's settings. */
public enum RefSortMode {
    BY_NAME,
    BY_NAME_NUMBERS_REVERSED,
    BY_DATE;

    private static final String KEY = "std.refsForm.sortMode";

    public static @NotNull RefSortMode load(@NotNull ConfigStore settings) {
        int index = settings.getInt(KEY, BY_NAME.ordinal());
        RefSortMode[] modes = values();
        return index >= 0 && index < modes.length ? modes[index] : BY_NAME;
    }

    public void save(@NotNull ConfigStore settings) {
        settings.setInt(KEY, ordinal());
    }
}
