package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The text of a graph table's rows: each commit's title as the commit column shows it (bold for the checked-out
 * commit while HEAD_BOLD_PROP is on) and the rest of its message for the row's tooltip.
 */
final class RowTextProvider implements NotesProvider {
    @NotNull
    private final Context owner;
    @NotNull
    private final StyleCache styleCache;

    RowTextProvider(@NotNull Context owner, @NotNull StyleCache styleCache) {
        this.owner = owner;
        this.styleCache = styleCache;
    }

    void appendTitle(@NotNull CommitEntry entry, @NotNull RichTextSink sink) {
        final boolean head = Context.HEAD_BOLD_PROP.getValue() && isHead(entry);
        Context.appendBranchTitle(entry.getCommit2(), head ? StyleKey.HEAD_SUBJECT : StyleKey.SUBJECT, styleCache, sink);
        // a row without a commit (the log window's working tree) shows its label
        if (entry.getCommit2() == null && entry.getLabel() != null) {
            sink.appendText(entry.getLabel());
        }
    }

    /** The commit's message when it says more than the title (cut to the link length), else nothing. */
    void appendMessage(@NotNull CommitEntry entry, @NotNull DataWriter writer) {
        Context.appendTruncatedTitle(entry.getCommit2(), null, styleCache, false, writer);
    }

    /** The commit's visible notes (the kinds not hidden): their names, with full also their messages. */
    @Override
    public void appendNotes(@NotNull CommitEntry entry, boolean full, @NotNull RichTextSink sink) {
        for (WorkflowScope scope : entry.getNotes()) {
            if (scope.getNote().isHidden()) {
                continue;
            }
            if (full) {
                sink.ensureNewlines(sink.getLength() > 0 ? 2 : 0);
                WorkflowScope.appendTo(scope, sink);
            } else {
                sink.appendText((sink.getLength() > 0 ? ", " : " ") + scope.getNote().getName());
            }
        }
    }

    @NotNull
    String getText(@NotNull CommitEntry entry) {
        final StyledTextBuilder builder = new StyledTextBuilder();
        appendTitle(entry, builder);
        return builder.getText();
    }

    private boolean isHead(@NotNull CommitEntry entry) {
        final GraphLayout2 graph = owner.currentFilter;
        return graph != null && graph.getRefSource() != null && entry.getCommitKey() != null && entry.getCommitKey().equals(graph.getRefSource().getHead());
    }
}
