package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Chooses a commit row's style from the commit's metadata and the current branch. It falls back to
 * the wrapped scheme when the status feature cannot apply.
 */
public final class HistoryCommitProvider extends DelegatingScheme {

    private final GraphSettings settings;
    private final GraphColorScheme helper;

    public HistoryCommitProvider(@NotNull GraphSettings settings, @NotNull ColorScheme3 scheme,
                                 @NotNull ColorLookup colorLookup) {
        super(scheme);
        this.settings = settings;
        this.helper = new GraphColorScheme(colorLookup);
    }

    @Override
    @NotNull
    public CommitList getStyle(@NotNull CommitLabelPainter painter, boolean selected, boolean focused) {
        final CommitMetadata metadata = ((CommitEntry) painter.getCommit()).getMetadata();
        final BranchSnapshot branch = settings.getCurrentBranch();
        // The delegate style is used when there is no current branch, no metadata, or the status
        // setting is disabled.
        if (branch == null || metadata == null || !settings.getStatusSettings().isEnabled()) {
            return super.getStyle(painter, selected, focused);
        }

        // Any kind other than NONE wins before the base ref is looked at, so a modified commit
        // gets the modified color even when there is no base ref.
        if (metadata.getKind() != MetadataKind.NONE) {
            return CommitList.of(helper.getIndexModifiedColor());
        }

        // With NONE metadata, a branch without a base ref is shown as not evaluated rather than
        // unmodified.
        if (branch.getBaseRef() == null) {
            return CommitList.of(helper.getIndexNotEvaluatedColor());
        }

        return CommitList.of(helper.getIndexUnmodifiedColor());
    }
}
