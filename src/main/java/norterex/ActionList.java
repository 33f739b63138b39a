package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The actions a notice offers under its text, each a label and the id its notice's onAction gets. */
public final class ActionList {
    private final List<String> labels = new ArrayList<>();
    private final List<String> ids = new ArrayList<>();

    public void addAction(@NotNull String label, @NotNull String actionId) {
        labels.add(label);
        ids.add(actionId);
    }

    @NotNull
    List<String> getLabels() {
        return List.copyOf(labels);
    }

    @NotNull
    String getId(int index) {
        return ids.get(index);
    }
}
