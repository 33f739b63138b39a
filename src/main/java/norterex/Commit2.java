/*
 * Holds one parsed commit: its id and tree go to CommitInfo, while parents, author, committer,
 * message and the first signature line are kept here. The author and committer accessors return
 * null when that identity is absent, and getDate uses the committer's date.
 */
package norterex;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A parsed commit: tree, parents, author, committer and message.
 */
public final class Commit2 extends CommitInfo {
    @NotNull private final List<CommitId> parents;
    @Nullable private final CommandArgs author;
    @Nullable private final CommandArgs committer;
    @NotNull private final String message;
    @Nullable private final String signature;

    Commit2(@NotNull CommitId id, @NotNull CommitId treeId, @NotNull List<CommitId> parents, @Nullable CommandArgs author,
            @Nullable CommandArgs committer, @NotNull String message, @Nullable String signature) {
        super(id, treeId);
        this.signature = signature;
        // The list is copied so later edits to the caller's list cannot change the parents;
        // List.copyOf also rejects null ids.
        this.parents = List.copyOf(parents);
        this.author = author;
        this.committer = committer;
        this.message = message;
    }

    @NotNull
    public List<CommitId> getParents() {
        return parents;
    }

    /**
     * The count is zero for a root commit and two or more for a merge.
     */
    public int getParentCount() {
        return parents.size();
    }

    @Nullable
    public CommandArgs getAuthor() {
        return author;
    }

    @Nullable
    public CommandArgs getCommitter() {
        return committer;
    }

    @NotNull
    public String getMessage() {
        return message;
    }

    /** The first line of the commit's gpgsig header (e.g. "-----BEGIN PGP SIGNATURE-----"); null for an unsigned commit. */
    @Nullable
    public String getSignature() {
        return signature;
    }

    /** The first line of the message. */
    @NotNull
    public String getSummary() {
        // For example, "Fix bug\n\nDetails" gives "Fix bug". A message without a newline is
        // returned whole, and an empty message gives "".
        int end = message.indexOf('\n');
        return end < 0 ? message : message.substring(0, end);
    }

    @Nullable
    public String getAuthorName() {
        return author != null ? author.getName() : null;
    }

    @Nullable
    public String getAuthorEmail() {
        return author != null ? author.getEmail() : null;
    }

    @Nullable
    public Date getAuthorDate() {
        return author != null ? author.getDate() : null;
    }

    @Nullable
    public String getCommitterName() {
        return committer != null ? committer.getName() : null;
    }

    @Nullable
    public String getCommitterEmail() {
        return committer != null ? committer.getEmail() : null;
    }

    @Nullable
    public Date getCommitterDate() {
        return committer != null ? committer.getDate() : null;
    }

    @Override
    @Nullable
    public Date getDate() {
        // The committer date is when the commit was recorded, which can differ from the author
        // date after the commit was rewritten.
        return getCommitterDate();
    }
}
