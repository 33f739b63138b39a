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
    private static final ColorKey LABEL_COLOR = new ColorKey("table.auxiliary.foregroundDark");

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
        sink.appendBold("Changes between two commits");
        sink.ensureNewlines(2);
        appendCommit("from ", source, sink);
        sink.ensureNewlines(1);
        appendCommit("to ", target, sink);
        if (diverged && mergeBase != null) {
            sink.ensureNewlines(1);
            sink.appendColored("common ancestor ", LABEL_COLOR);
            sink.appendLink(CommitLabels.format(mergeBase.getId()), CommitRef.createRevealHref(mergeBase.getId().toHexString(), null));
            sink.appendText(" " + Strings.nullToEmpty(mergeBase.getSummary()));
        }
        sink.applyTo(text);
    }

    private static void appendCommit(@NotNull String label, @NotNull CommitEntry commit, @NotNull StyledTextBuilder sink) {
        final CommitId id = (CommitId) commit.getCommitId();
        sink.appendColored(label, LABEL_COLOR);
        if (id != null) {
            sink.appendLink(CommitLabels.format(id), CommitRef.createRevealHref(id.toHexString(), commit.getTitle()));
        }
        sink.appendText(" " + Strings.nullToEmpty(commit.getTitle()));
    }
}
