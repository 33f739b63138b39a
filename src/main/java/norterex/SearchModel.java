package norterex;

import com.miratra.norterex.AppContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The commit details pane of the history: the selected commit's header, message, parents and refs, the two compared
 * commits, or how many commits are selected. Links reveal a commit or branch in the tab, copy a commit's id, or open
 * a mail or web address.
 */
public final class SearchModel {
    private static final ColorKey LABEL_COLOR = new ColorKey("table.auxiliary.foregroundDark");

    private final Composite container;
    private final StyledText text;
    private final CommitDetails details;
    @Nullable
    private final DetailsListener listener;
    // the refs linked in the shown text, by their link data
    private final Map<String, BranchRef2> refLinks = new HashMap<>();
    /** The commit the text describes; null when none is shown or two commits or a count are shown. */
    @Nullable
    private CommitId shownCommit;
    // the links' tooltips and context menus (copy, reveal, SmartLink, mail, browser)
    private final DetailsActionProvider links;
    @Nullable
    private ConversationRef shownRepository;

    public SearchModel(@NotNull PanelHost host, @NotNull AppContext registry, @Nullable DetailsListener listener) {
        this.listener = listener;
        details = new CommitDetails(registry.getDateFormatProvider());
        container = host.getControl();
        container.setLayout(new FillLayout());
        text = new StyledText(container, SWT.READ_ONLY | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        text.setMargins(6, 4, 6, 4);
        text.addListener(SWT.MouseUp, e -> {
            if (e.button != 1 || text.getSelectionCount() > 0) {
                return;
            }
            final int offset = text.getOffsetAtPoint(new org.eclipse.swt.graphics.Point(e.x, e.y));
            final StyleRange range = offset >= 0 ? text.getStyleRangeAtOffset(offset) : null;
            if (range != null && range.data instanceof String href) {
                openLink(href);
            }
        });
        links = new DetailsActionProvider(listener, RepoService.createClientFactory(registry), () -> shownRepository, registry.getExecutor(),
                Cleanup.getErrorReporter(), new RepoSettings(), registry.getPreferences());
        links.setControl(text);
        text.addListener(SWT.MenuDetect, e -> {
            final org.eclipse.swt.graphics.Point at = text.toControl(e.x, e.y);
            final int offset = text.getOffsetAtPoint(at);
            final StyleRange range = offset >= 0 ? text.getStyleRangeAtOffset(offset) : null;
            if (range != null && range.data instanceof String href) {
                e.doit = false;
                // the link's text goes with it (a mail link's name)
                int start = offset;
                int end = offset;
                while (start > 0 && href.equals(linkAt(start - 1))) {
                    start--;
                }
                while (end + 1 < text.getCharCount() && href.equals(linkAt(end + 1))) {
                    end++;
                }
                final String linked = text.getText(start, end);
                ContextMenus.show(sink -> links.populateMenu(href, linked, sink, text), e.x, e.y, text);
            }
        });
    }

    public Control getControl() {
        return container;
    }

    public void dispose() {
        container.dispose();
    }

    /** Shows the commit; again only when {@code force} or another commit. {@code refs} null: without the ref section. */
    public void showDetails(@Nullable CommitEntry commit, @Nullable ConversationRef repository, @Nullable LogBranchState refs, boolean force) {
        final CommitId id = commit != null ? commit.getCommitId() : null;
        if (commit instanceof WorkingTreeCommit workingTree) {
            // the log's working-tree row (no commit): its label and the changed files it holds
            shownCommit = null;
            shownRepository = repository;
            final StyledTextBuilder sink = new StyledTextBuilder();
            sink.appendBold(commit.getLabel());
            for (RelativePath path : workingTree.getPaths()) {
                sink.ensureNewlines(1);
                sink.appendText(path.toString());
            }
            show(sink);
            return;
        }
        if (Objects.equals(shownCommit, id) && !force) {
            return;
        }
        shownCommit = id;
        shownRepository = repository;
        if (commit == null || id == null || repository == null) {
            show(new StyledTextBuilder());
            return;
        }

        final StyledTextBuilder sink = new StyledTextBuilder();
        details.formatDetails(false, id, null, false,
                commit.getAuthorName(), commit.getAuthorEmail(), commit.getAuthorDate(),
                commit.getCommitterName(), commit.getCommitterEmail(), commit.getCommitterDate(),
                commit.getTitle(), null, sink);
        sink.ensureNewlines(2);
        details.loadDetails(commit.getMessage(), null, null, sink);
        details.appendCommits(commit.getNotes(), sink);

        final List parents = commit.getParentIds();
        if (parents != null && !parents.isEmpty()) {
            sink.ensureNewlines(2);
            sink.appendColored(parents.size() == 1 ? "parent " : "parents ", LABEL_COLOR);
            for (int i = 0; i < parents.size(); i++) {
                final CommitId parent = (CommitId) parents.get(i);
                if (i > 0) {
                    sink.appendText(", ");
                }
                sink.appendLink(CommitLabels.format(parent), CommitRef.createRevealHref(parent.toHexString(), null));
            }
        }

        refLinks.clear();
        if (refs != null) {
            sink.ensureNewlines(2);
            RefDetailsView.renderRefDetails(commit, refs, repository.getRefOrder(), sink, ref -> appendRefLink((BranchRef2) ref, sink));
        }
        show(sink);
    }

    /** Shows the two compared commits; {@code diverged}: the source is no ancestor of the target, then their merge base. */
    public void updateFiles(@NotNull CommitEntry target, @NotNull CommitEntry source, boolean diverged, @Nullable Commit2 mergeBase,
                            @Nullable ConversationRef repository) {
        shownCommit = null;
        shownRepository = repository;
        final StyledTextBuilder sink = new StyledTextBuilder();
        appendComparison(target, source, diverged, mergeBase, sink);
        show(sink);
    }

    /** The shown commit's menu: the items its link in the text offers (copy its id, its SmartLink). */
    void fillCommitMenu(@NotNull ActionSink sink) {
        if (shownCommit != null) {
            links.populateMenu(CommitRef.createHref(shownCommit.toHexString(), null), null, sink, text);
        }
    }

    /** Shows how many commits are selected when no single commit or pair is shown. */
    public void setCount(int count) {
        shownCommit = null;
        final StyledTextBuilder sink = new StyledTextBuilder();
        sink.appendColored(count == 0 ? "No commit selected." : count + " commits selected.", LABEL_COLOR);
        show(sink);
    }

    /** The two compared commits, and their merge base when the source is no ancestor of the target (also the graph panel's text). */
    static void appendComparison(@NotNull CommitEntry target, @NotNull CommitEntry source, boolean diverged, @Nullable Commit2 mergeBase,
                                 @NotNull StyledTextBuilder sink) {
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
    }

    private static void appendCommit(@NotNull String label, @NotNull CommitEntry commit, @NotNull StyledTextBuilder sink) {
        final CommitId id = commit.getCommitId();
        sink.appendColored(label, LABEL_COLOR);
        if (id != null) {
            sink.appendLink(CommitLabels.format(id), CommitRef.createRevealHref(id.toHexString(), commit.getTitle()));
        }
        sink.appendText(" " + Strings.nullToEmpty(commit.getTitle()));
    }

    // a ref of the ref section (RefDetailsView) as a link that shows it
    private void appendRefLink(@NotNull BranchRef2 ref, @NotNull StyledTextBuilder sink) {
        final String href = BranchLink.createBranchHref(ref);
        refLinks.put(href, ref);
        sink.appendLink(ref.getDisplayName(), href);
    }

    private void show(@NotNull StyledTextBuilder sink) {
        if (!text.isDisposed()) {
            sink.applyTo(text);
            text.setTopIndex(0);
        }
    }

    @Nullable
    private Object linkAt(int offset) {
        final StyleRange range = text.getStyleRangeAtOffset(offset);
        return range != null ? range.data : null;
    }

    private void openLink(@NotNull String href) {
        final BranchRef2 ref = refLinks.get(href);
        if (ref != null) {
            if (listener != null) {
                listener.showDetail(ref);
            }
            return;
        }
        final CommitRef reveal = CommitRef.parseRevealHref(href);
        if (reveal != null) {
            final CommitId id = reveal.getCommitId();
            if (id != null && listener != null) {
                listener.showCommit(id);
            }
            return;
        }
        final CommitRef own = CommitRef.parseCommitHref(href);
        if (own != null) {
            final CommitId id = own.getCommitId();
            Cleanup.copyToClipboard(id != null ? CommitLabels.format(id) : own.getSha());
            return;
        }
        final MailRef mail = MailRef.parseMailHref(href);
        UrlOpener.open(mail != null ? "mailto:" + mail.getAddress() : href);
    }
}
