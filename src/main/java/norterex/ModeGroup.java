package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Toggles of which exactly one is selected, as the image diff's Wipe and Blend; told when the selection moves. */
final class ModeGroup {
    private final List<ModeToggle> toggles = new ArrayList<>();
    @Nullable
    private Runnable onChange;

    void setOnChange(@NotNull Runnable onChange) {
        this.onChange = onChange;
    }

    void add(@NotNull ModeToggle toggle) {
        toggles.add(toggle);
    }

    /** Selects the toggle and deselects the others; tells the listener when the selection changed. */
    void select(@NotNull ModeToggle toggle, boolean notify) {
        boolean changed = false;
        for (ModeToggle other : toggles) {
            changed |= other.setSelected(other == toggle);
        }
        if (changed && notify && onChange != null) {
            onChange.run();
        }
    }
}
