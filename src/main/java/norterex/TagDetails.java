/*
 * Builds the Tag Details action through BranchActions.create. The action is enabled when tagOf
 * finds a tag; when run, it opens the repository detached, looks the ref up in the ref store's tag
 * infos and shows a message dialog. A repository error shows an error dialog instead, and no
 * details appear.
 */
package norterex;

import com.miratra.norterex.ActionIds;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Tag Details (the tag menus' showTagDetails): the tagger, date and message of the selected tag, read from its tag object. */
final class TagDetails {
    private TagDetails() {
    }

    @NotNull
    static Action2 create(@NotNull StateProvider stateProvider, @NotNull DateFormatProvider dates, @NotNull ErrorReporter reporter) {
        // The enabled check and the run both call tagOf, so the run finds the tag that enabled the
        // action.
        return BranchActions.create(stateProvider, "Tag Details", ActionIds.showTagDetails, event -> tagOf(event) != null, event -> {
            final BranchRef2 ref = Check.notNull(tagOf(event));
            final ConversationRef root = event.getRepository();
            final TagInfo tag;
            // try-with-resources closes the repository before any dialog opens.
            try (Repository6 repository = Repository6.openDetached(root.getPath(), root.getContext())) {
                tag = repository.getRefStore().getTagInfos().get(ref);
            }
            catch (RepositoryException e) {
                ErrorDialogs.showError(e, false, reporter);
                return;
            }
            final CommandArgs tagger = tag != null ? tag.getTagger() : null;
            // With a tagger the text is "Tagger: name <email>", a newline, "Date: " and the
            // formatted date, a blank line, then the message; with a null tagger it is only the
            // message. A ref with no tag info is described as lightweight.
            final String details = tag == null ? "A lightweight tag: it has no tagger, date or message."
                    : (tagger != null ? "Tagger: " + tagger.getName() + " <" + tagger.getEmail() + ">\nDate: "
                                        + dates.getDateFormatter().format(tagger.getDate()) + "\n\n" : "") + tag.getMessage();
            ErrorDialogs.showMessage("stdTagDetails", "Tag Details", "Tag '" + ref.getShortName() + "'", details, false, reporter);
        });
    }

    // the tag label clicked in the graph, else the tag selected in the refs pane
    @Nullable
    private static BranchRef2 tagOf(@NotNull RepoEvent event) {
        final BranchSnapshot label = event.getCommitLog().getBranch();
        final RefItem item = event.getRefs().getSelectedItem();
        // A clicked graph label wins over the refs pane's selection, and a non-tag ref gives null,
        // which disables the action.
        final BranchRef2 ref = label != null ? label.getRef() : item != null ? item.getRef() : null;
        return ref != null && ref.isTag() ? ref : null;
    }
}
