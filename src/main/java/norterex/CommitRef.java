package norterex;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A commit named by its full or abbreviated id, optionally with a title, and the links that carry one:
 * "norterex://commit?" for a commit's own id, "norterex://selectCommit?" for a commit to reveal.
 */
public final class CommitRef {
    private static final String COMMIT_PREFIX = "norterex://commit?";
    private static final String REVEAL_PREFIX = "norterex://selectCommit?";

    @NotNull
    private final String sha;
    @Nullable
    private final String title;

    public CommitRef(@NotNull CommitId commitId) {
        this(commitId.toHexString(), null);
    }

    private CommitRef(@NotNull String sha, @Nullable String title) {
        this.sha = sha;
        this.title = title;
    }

    @NotNull
    public static String createHref(@NotNull String sha, @Nullable String title) {
        return COMMIT_PREFIX + sha + encodeTitle(title);
    }

    @NotNull
    public static String createRevealHref(@NotNull String sha, @Nullable String title) {
        return REVEAL_PREFIX + sha + encodeTitle(title);
    }

    @Nullable
    public static CommitRef parseCommitHref(@NotNull String href) {
        return parse(href, COMMIT_PREFIX);
    }

    @Nullable
    public static CommitRef parseRevealHref(@NotNull String href) {
        return parse(href, REVEAL_PREFIX);
    }

    /** The commit of a graph row, labelled with the row's title (the overlap column's selected commits). */
    @NotNull
    static CommitRef of(@NotNull CommitEntry commit) {
        return new CommitRef(commit.getCommitId().toHexString(), commit.getTitle());
    }

    /** The commit id (as {@link #getCommitId()}). */
    @Nullable
    CommitId getId() {
        return getCommitId();
    }

    /** The name shown for the commit: its label, else the id as written. */
    @NotNull
    String label() {
        return title != null ? title : sha;
    }

    /** The id as written, full or abbreviated. */
    @NotNull
    public String getSha() {
        return sha;
    }

    /** The commit ids of the refs (refs written in full, commit keys; commit ids stay as they are). */
    @NotNull
    public static java.util.Set<CommitId> commitIds(@NotNull java.util.Set<?> refs) {
        java.util.Set<CommitId> ids = new java.util.HashSet<>();
        for (Object ref : refs) {
            CommitId id = ref instanceof CommitRef commitRef ? commitRef.getCommitId() : ref instanceof CommitKey key ? key.getId() : (CommitId) ref;
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The id, if it is written in full. */
    @Nullable
    public CommitId getCommitId() {
        for (CommitLabels format : new CommitLabels[]{CommitLabels.SHA1, CommitLabels.SHA256}) {
            if (format.matches(sha)) {
                return format.parseId(sha);
            }
        }
        return null;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    private static CommitRef parse(@NotNull String href, @NotNull String prefix) {
        if (!href.startsWith(prefix)) {
            return null;
        }
        String rest = href.substring(prefix.length());
        int hash = rest.indexOf('#');
        String sha = hash >= 0 ? rest.substring(0, hash) : rest;
        if (sha.isEmpty() || !sha.chars().allMatch(c -> Character.digit(c, 16) >= 0)) {
            return null;
        }
        String title = hash >= 0 ? URLDecoder.decode(rest.substring(hash + 1), StandardCharsets.UTF_8) : null;
        return new CommitRef(sha.toLowerCase(), title);
    }

    @NotNull
    private static String encodeTitle(@Nullable String title) {
        return title != null ? "#" + URLEncoder.encode(title, StandardCharsets.UTF_8) : "";
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CommitRef other && sha.equals(other.sha) && Objects.equals(title, other.title);
    }

    @Override
    public int hashCode() {
        return sha.hashCode();
    }

    @Override
    public String toString() {
        return sha;
    }
}
