package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An item of a log of paths: a path in one revision, with the parent revision it is compared to.
 */
public interface RevisionItem {
    @NotNull
    RelativePath getRef();

    @NotNull
    String getHash();

    @NotNull
    RelativePath getParentCommit();

    @NotNull
    ConversationRef getCommitTree();

    @NotNull
    CommitRange createRange();

    @NotNull
    RelativePath getFirstParent();

    @NotNull
    ObjectReader getDescription();
}
