package norterex;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The details pane's comparison panel: the two compared commits (from, to) as links and, when the source isn't an
 * ancestor of the target, their common ancestor.
 */
final class GraphPanel {
    @NotNull
    private final ComparisonPanelFactory factory;
    @NotNull
    private final ChangeSet cursors;
    private StyledText text;

    GraphPanel(@NotNull ComparisonPanelFactory factory, @NotNull ViewSettings settings, @NotNull DateFormatProvider dateFormats,
               @NotNull ChangeSet cursors) {
        this.factory = factory;
        this.cursors = cursors;
    }

    @NotNull
    Control create(@NotNull DetailsActionProvider actions, @NotNull LayoutHost host) {
        text = factory.createText(host);
        cursors.setControl(text);
        LinkClickHandler.create(text, actions);
        return text;
    }

    void show(@Nullable ConversationRef repository, @NotNull CommitEntry target, @NotNull CommitEntry source, boolean diverged,
              @Nullable Commit2 mergeBase) {
        final StyledTextBuilder sink = new StyledTextBuilder();
        SearchModel.appendComparison(target, source, diverged, mergeBase, sink);
        sink.applyTo(text);
    }
}
