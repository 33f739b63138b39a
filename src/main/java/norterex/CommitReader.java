/*
 * Turns raw commit and tag bytes from an ObjectSource into Commit2 and TagInfo values. readCommit
 * checks an access-ordered cache first. On a miss it reads the object, and while that object is a
 * tag it follows the tag's target until a commit turns up. Both parsers scan header lines up to
 * the first empty line and take the rest as the message. Commits in the shallow set get no
 * parents, so walks stop there.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parses commit and tag objects, keeping recently read commits. Tags are peeled to the commit they
 * point to; the commits listed as shallow have no parents.
 */
public final class CommitReader {
    /**
     * Most commits kept; when a put goes past this, the least recently read entry is dropped.
     */
    private static final int CACHE_SIZE = 4096;

    @NotNull private final ShallowCommits shallow;
    @NotNull private final CommitLabels labels;
    /**
     * The access-order flag set to true makes every get move the entry to the end, so eviction
     * removes the least recently read commit rather than the first inserted one.
     */
    private final Map<CommitId, Commit2> cache = new LinkedHashMap<>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<CommitId, Commit2> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    public CommitReader(@NotNull ShallowCommits shallow, @NotNull Worktrees worktrees, @NotNull CommitLabels labels) {
        this.shallow = shallow;
        this.labels = labels;
    }

    /** The commit the object peels to. */
    @NotNull
    public CommitInfo readCommitInfo(@NotNull CommitId id, @NotNull ObjectSource source, boolean lenient) throws MissingObjectException {
        // Same lookup and peeling as readCommit, returned as CommitInfo.
        return readCommit(id, source, lenient);
    }

    /** The commit the object peels to, parsed. */
    @NotNull
    @SneakyThrows({ObjectStoreException.class, IOException.class})
    public Commit2 readCommit(@NotNull CommitId id, @NotNull ObjectSource source, boolean lenient) throws MissingObjectException {
        // The commit is cached under its own id, so a lookup by a tag's id misses even when the
        // tagged commit is cached.
        Commit2 commit = cache.get(id);
        if (commit != null) {
            return commit;
        }
        CommitId current = id;
        // Each pass peels one tag: a tag pointing to a tag pointing to a commit takes three reads.
        for (int depth = 0; ; depth++) {
            StoredObject object = source.read(current, null);
            if (object.getType() == ObjectType.commit) {
                commit = parseCommit(current, object.getBytes(), lenient);
                cache.put(current, commit);
                return commit;
            }
            // Any other object type fails, and so does a tag chain longer than 65 tags, which also
            // ends a tag loop; the error names the id first asked for.
            if (object.getType() != ObjectType.tag || depth > 64) {
                throw new InvalidObjectException(id, "Object " + id + " is no commit");
            }
            current = parseTag(current, object.getBytes()).getTargetId();
        }
    }

    @NotNull
    @SneakyThrows(IOException.class)
    public TagInfo readTag(@NotNull CommitId id, @NotNull ObjectSource source)
    throws CorruptObjectException, InvalidObjectException, ObjectParseException, MissingObjectException {
        StoredObject object;
        // A missing tag propagates unchanged; any other store failure becomes
        // InvalidObjectException carrying the store's message.
        try {
            object = source.read(id, ObjectType.tag);
        } catch (MissingObjectException e) {
            throw e;
        } catch (ObjectStoreException e) {
            throw new InvalidObjectException(id, e.getMessage());
        }
        return parseTag(id, object.getBytes());
    }

    @NotNull
    private Commit2 parseCommit(@NotNull CommitId id, byte @NotNull [] data, boolean lenient) throws ObjectParseException {
        CommitId treeId = null;
        List<CommitId> parents = new ArrayList<>();
        CommandArgs author = null;
        CommandArgs committer = null;
        // The encoding header only changes how the message is decoded; header lines themselves are
        // always read as UTF-8.
        Charset encoding = StandardCharsets.UTF_8;
        String signature = null;
        int position = 0;
        // Stops at the empty line that separates headers from the message (a '\n' at the start of
        // a line), or at the end of the data.
        while (position < data.length && data[position] != '\n') {
            int end = lineEnd(data, position);
            String line = new String(data, position, end - position, StandardCharsets.UTF_8);
            // When the last header has no newline, position ends at data.length + 1, which later
            // yields an empty message.
            position = end + 1;
            // continuation lines (of gpgsig, mergetag) start with a space
            if (line.startsWith(" ")) {
                // Because these lines are skipped, a multi-line signature keeps only the text of
                // its first line.
                continue;
            }
            // Splits at the first space: "parent 1a2b" gives key "parent" and value "1a2b"; a line
            // without a space gives the whole line as key and "" as value.
            int space = line.indexOf(' ');
            String key = space < 0 ? line : line.substring(0, space);
            String value = space < 0 ? "" : line.substring(space + 1);
            try {
                switch (key) {
                    case "tree":
                        treeId = labels.parseId(value);
                        break;
                    case "parent":
                        // Parents keep header order, so the first one listed is the first parent.
                        parents.add(labels.parseId(value));
                        break;
                    case "author":
                        author = CommandArgs.parse(value);
                        break;
                    case "committer":
                        committer = CommandArgs.parse(value);
                        break;
                    case "encoding":
                        // An unknown or unsupported encoding name falls back to UTF-8 instead of
                        // failing.
                        encoding = Charset.isSupported(value) ? Charset.forName(value) : StandardCharsets.UTF_8;
                        break;
                    case "gpgsig":
                    case "gpgsig-sha256":
                        signature = value;
                        break;
                    default:
                        break;
                }
            } catch (IllegalArgumentException e) {
                // In lenient mode a bad value is skipped and its field keeps its earlier value,
                // usually null.
                if (!lenient) {
                    throw new ObjectParseException(id, "Invalid commit " + id + ": " + e.getMessage());
                }
            }
        }
        // A tree is always required; lenient mode only waives a missing author or committer.
        if (treeId == null || !lenient && (author == null || committer == null)) {
            throw new ObjectParseException(id, "Invalid commit " + id);
        }
        // position sits on the empty line's '\n', and +1 skips it: with that '\n' at index 100,
        // the message starts at index 101.
        String message = position < data.length ? new String(data, position + 1, data.length - position - 1, encoding) : "";
        // Membership in the shallow set overrides the parsed parents with an empty list.
        return new Commit2(id, treeId, shallow.contains(id) ? List.of() : parents, author, committer, message, signature);
    }

    @NotNull
    private TagInfo parseTag(@NotNull CommitId id, byte @NotNull [] data) throws ObjectParseException {
        CommitId objectId = null;
        ObjectType type = null;
        String name = null;
        CommandArgs tagger = null;
        int position = 0;
        // Same header scan as for commits, but matched by prefix and without skipping continuation
        // lines.
        while (position < data.length && data[position] != '\n') {
            int end = lineEnd(data, position);
            String line = new String(data, position, end - position, StandardCharsets.UTF_8);
            position = end + 1;
            int space = line.indexOf(' ');
            String value = space < 0 ? "" : line.substring(space + 1);
            try {
                if (line.startsWith("object ")) {
                    objectId = labels.parseId(value);
                } else if (line.startsWith("type ")) {
                    type = ObjectType.fromName(value);
                } else if (line.startsWith("tag ")) {
                    name = value;
                } else if (line.startsWith("tagger ")) {
                    tagger = CommandArgs.parse(value);
                }
            } catch (IllegalArgumentException | ObjectStoreException e) {
                // Tags have no lenient mode: any bad value fails the whole parse.
                throw new ObjectParseException(id, "Invalid tag " + id + ": " + e.getMessage());
            }
        }
        // Object, type and tag name are required; the tagger may be missing.
        if (objectId == null || type == null || name == null) {
            throw new ObjectParseException(id, "Invalid tag " + id);
        }
        String message = position < data.length ? new String(data, position + 1, data.length - position - 1, StandardCharsets.UTF_8) : "";
        return new TagInfo(id, objectId, type, name, tagger, message);
    }

    /**
     * Index of the next '\n' at or after position, or data.length if there is none.
     */
    private static int lineEnd(byte[] data, int position) {
        while (position < data.length && data[position] != '\n') {
            position++;
        }
        return position;
    }
}
