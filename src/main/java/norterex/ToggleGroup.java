package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Binds radio actions into one exclusive choice: when one is chosen, every action of the group shows its checked state anew. */
public final class ToggleGroup {
    private final List<Action2> actions = new ArrayList<>();

    public void add(@NotNull Action2 action) {
        actions.add(action);
    }

    /** One of the group's actions was chosen. */
    public void changed() {
        for (Action2 action : actions) {
            action.refresh();
        }
    }
}
