/*
 * Keeps one label line in step with the set ref and settings: the ref's work-tree path, then the
 * text of each checked toggle. setRef and setSettings each store their value and redraw the line;
 * before createControl or after disposal they only store it.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The line of a files tab naming the work tree it lists and the View toggles that add files to the list. */
final class RefTableView implements ContentPart {
    private Label line;
    @Nullable
    private ConversationRef ref;
    @Nullable
    private RepoSettings settings;

    @NotNull
    @Override
    public Control createControl(@NotNull Composite parent) {
        line = WidgetSetup.createLabel(parent);
        return line;
    }

    void setRef(@Nullable ConversationRef ref) {
        this.ref = ref;
        update();
    }

    void setSettings(@NotNull RepoSettings settings) {
        this.settings = settings;
        update();
    }

    private void update() {
        // Without a live label there is nothing to draw; the stored values are shown on the next
        // call after createControl.
        if (line == null || line.isDisposed()) {
            return;
        }
        final List<String> shown = new ArrayList<>();
        if (settings != null) {
            for (Action2 toggle : settings.getToggles()) {
                if (toggle.isChecked() && toggle.getText() != null) {
                    shown.add(toggle.getText());
                }
            }
        }
        final String where = ref != null ? ref.getPath().toString() : "";
        // For path /repo with checked toggles "Ignored" and "Untracked" this gives "/repo  ·
        // Ignored, Untracked"; without a ref the line starts with the separator.
        line.setText(shown.isEmpty() ? where : where + "  \u00b7  " + String.join(", ", shown));
        // Lays the parent out again so the label's width follows its new text.
        line.getParent().layout(true);
    }
}
