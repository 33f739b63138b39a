package norterex;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A ref's row of a refs list (a branch, a tag, HEAD): its key and identity, its text and icon, the ref and the commit
 * it points to, and the detail rows under it (the commit's id, author, date and message).
 */
public abstract class RefListItem implements ListItem, DragItem {
    @NotNull
    private final Commit2 commit;

    protected RefListItem(@NotNull Commit2 commit) {
        this.commit = commit;
    }

    /** Whether the row is the repository's HEAD. */
    public abstract boolean isHeadRef();

    /** The row's icon, built from what the row tells the builder. */
    public abstract Brush populateCommand(@NotNull RefIconBuilder mc);

    /** What makes two rows of the same ref show the same (a changed identity repaints the row). */
    @NotNull
    public abstract String getIdentity();

    @NotNull
    @Override
    public abstract BranchRef2 getRef();

    /** The commit the ref points to. */
    @NotNull
    public abstract CommitId getRepo();

    @NotNull
    public abstract BranchStatus getStatus();

    /** The commit the row was read with. */
    @NotNull
    public CommitId getCommitId() {
        return commit.getId();
    }

    /** The ref the row names (RefDescriptions links it by this name). */
    @NotNull
    public BranchRef2 getWorktree() {
        return getRef();
    }

    /** The detail rows under the row: the commit's id, author, date and message. */
    protected void addChildren(@NotNull List children, @NotNull DateFormatProvider dfp) {
        children.add(createProperty("Commit", CommitLabels.format(commit.getId())));
        final CommandArgs author = commit.getAuthor();
        if (author != null) {
            children.add(createDateProperty("Author Date", author.getDate(), dfp));
            children.add(createProperty("Author", formatPerson(author.getName(), author.getEmail())));
        }
        children.add(createProperty("Message", commit.getSummary()));
    }

    @NotNull
    protected final ListItem createProperty(@NotNull String name, @Nullable String value) {
        return new PropertyItem(name, value);
    }

    @NotNull
    protected final ListItem createDateProperty(@NotNull String name, @Nullable Date date, @NotNull DateFormatProvider dfp) {
        return new PropertyItem(name, date != null ? dfp.getDateFormatter().format(date) : null);
    }

    @NotNull
    protected final String formatPerson(@Nullable String name, @Nullable String email) {
        final String person = Strings.emptyIfNull(name);
        return email != null && !email.isEmpty() ? person + " <" + email + ">" : person;
    }
}
