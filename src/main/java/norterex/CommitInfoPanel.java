package norterex;

import java.util.Objects;

import com.miratra.norterex.ActionIds;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The history pane's info banner above the graph: says why the repository shows no log (it has no commit yet, or its
 * configuration can't be read, ConversationRef.getState); hidden while the repository can be logged.
 */
final class CommitInfoPanel extends AbstractPane {
    private Label label;
    @Nullable
    private Button button;
    @Nullable
    private String text;

    @Override
    protected void createContent(@NotNull Composite parent) {
        ControlThemes.setSkinClass("banner", parent);
        label = WidgetSetup.createLabel(parent);
    }

    @Override
    protected boolean refreshText(boolean available) {
        if (text == null || !available) {
            return false;
        }
        label.setText(text);
        label.setToolTipText(text);
        return true;
    }

    @Override
    protected Point computeSize() {
        final Point size = measure(label, true);
        return new Point(size.x, size.y);
    }

    @Override
    protected void layoutBanner() {
        if (button != null) {
            layoutButton(button);
        }
        arrange(label, true);
    }

    /** Gives the banner the repository's Edit Config button (for a configuration that can't be read). */
    public void initButton(@NotNull MenuContext keymap) {
        button = createButton(keymap.getAction(ActionIds.repositoryEditConfig));
    }

    /** Shows what the repository's state says about its log (nothing for a repository with commits). */
    public void setRepoInfo(@Nullable ConversationRef repoInfo) {
        final String newText;
        if (repoInfo == null) {
            newText = null;
        } else {
            newText = switch (repoInfo.getState()) {
                case UNBORN -> "The repository has no commits yet.";
                case BROKEN -> "The repository's configuration can't be read: " + repoInfo.getConfigError();
                case READY -> null;
            };
        }
        if (!Objects.equals(text, newText)) {
            text = newText;
            requestLayout();
        }
    }
}
