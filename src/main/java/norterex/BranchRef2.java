package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A git ref by its full name ("HEAD", "refs/heads/main", "refs/remotes/origin/main", "refs/tags/v1").
 */
public final class BranchRef2 implements Commitish, Comparable<BranchRef2> {
    public static final String HEADS = "refs/heads/";
    public static final String REMOTES = "refs/remotes/";
    public static final String TAGS = "refs/tags/";

    public static final BranchRef2 HEAD = new BranchRef2("HEAD");
    /** No ref, e.g. for a detached HEAD. */
    public static final BranchRef2 NONE = new BranchRef2("");
    /** Any branch: in a set of branches, stands for every branch (no ref of git's). */
    public static final BranchRef2 ANY = new BranchRef2("*");

    @NotNull private final String name;

    private BranchRef2(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public static BranchRef2 of(@NotNull String fullName) {
        return fullName.equals("HEAD") ? HEAD : new BranchRef2(fullName);
    }

    @NotNull
    public static BranchRef2 forLocalBranch(@NotNull String branchName) {
        return new BranchRef2(HEADS + branchName);
    }

    @NotNull
    public static BranchRef2 createRemote(@NotNull String remote, @NotNull String branchName) {
        return new BranchRef2(REMOTES + remote + "/" + branchName);
    }

    /** The branch as its remote knows it: a ref named by the bare branch name ("refs/remotes/origin/main" and "refs/heads/main" give "main"). */
    @NotNull
    public static BranchRef2 normalize(@NotNull BranchRef2 ref) {
        return new BranchRef2(ref.getBaseName());
    }

    /** Whether the ref lies outside "refs/", like HEAD, ORIG_HEAD or FETCH_HEAD. */
    /** The branch's name for messages; "(none)" for no branch. */
    public static String describe(@Nullable BranchRef2 ref) {
        return ref != null ? ref.getName() : "(none)";
    }

    public static boolean isSpecialRef(@NotNull BranchRef2 ref) {
        return !ref.name.startsWith("refs/");
    }

    @NotNull
    @Override
    public String getName() {
        return name;
    }

    /** The ref as git takes it for a revision: its full name ("HEAD" for HEAD), never mistaken for a file or an id. */
    @NotNull
    public String getRevisionString() {
        return name;
    }

    /** The name without its "refs/heads/", "refs/remotes/" or "refs/tags/" prefix. */
    @NotNull
    public String getShortName() {
        for (String prefix : new String[] {HEADS, REMOTES, TAGS}) {
            if (name.startsWith(prefix)) {
                return name.substring(prefix.length());
            }
        }
        return name;
    }

    /** The short name without the remote of a remote branch: "refs/remotes/origin/main" gives "main". */
    @NotNull
    public String getBaseName() {
        String shortName = getShortName();
        int slash = shortName.indexOf('/');
        return isRemoteBranch() && slash >= 0 ? shortName.substring(slash + 1) : shortName;
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return getShortName();
    }

    public boolean isHead() {
        return this.equals(HEAD);
    }

    public boolean isLocalBranch() {
        return name.startsWith(HEADS);
    }

    public boolean isRemoteBranch() {
        return name.startsWith(REMOTES);
    }

    public boolean isBranch() {
        return isLocalBranch() || isRemoteBranch();
    }

    public boolean isTag() {
        return name.startsWith(TAGS);
    }

    /** A ref that is neither HEAD, a branch nor a tag (refs/notes/..., refs/stash, ...). */
    public boolean isOtherRef() {
        return !name.isEmpty() && !isHead() && !isBranch() && !isTag();
    }

    /** The remote of a remote branch (the first part of its short name, as {@link #getBaseName} takes it), else null. */
    @Nullable
    public RemoteInfo getRemoteInfo() {
        String shortName = getShortName();
        int slash = shortName.indexOf('/');
        return isRemoteBranch() && slash > 0 ? new RemoteInfo(shortName.substring(0, slash)) : null;
    }

    @Override
    public int compareTo(@NotNull BranchRef2 other) {
        return name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BranchRef2 other && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
