package norterex;

import java.util.Arrays;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A reflog line: old and new id, who changed the ref and when, and why.
 */
public final class ReflogEntry {
    @Nullable private final CommitId oldId;
    @Nullable private final CommitId newId;
    @Nullable private final CommandArgs who;
    @NotNull private final String message;

    private ReflogEntry(@Nullable CommitId oldId, @Nullable CommitId newId, @Nullable CommandArgs who, @NotNull String message) {
        this.oldId = oldId;
        this.newId = newId;
        this.who = who;
        this.message = message;
    }

    /** Parses "old new Name <email> seconds +hhmm\tmessage"; null if the line has another form. */
    @Nullable
    static ReflogEntry parse(@NotNull String line, @NotNull CommitLabels labels) {
        int hexLength = labels.getIdLength() * 2;
        if (line.length() < 2 * hexLength + 2) {
            return null;
        }
        try {
            CommitId oldId = labels.parseId(line.substring(0, hexLength));
            CommitId newId = labels.parseId(line.substring(hexLength + 1, 2 * hexLength + 1));
            int tab = line.indexOf('\t');
            String ident = line.substring(2 * hexLength + 2, tab >= 0 ? tab : line.length());
            String message = tab >= 0 ? line.substring(tab + 1) : "";
            return new ReflogEntry(isZero(oldId, labels) ? null : oldId, isZero(newId, labels) ? null : newId, CommandArgs.parse(ident), message);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean isZero(@NotNull CommitId id, @NotNull CommitLabels labels) {
        for (int i = 0; i < labels.getIdLength(); i++) {
            if (id.getByte(i) != 0) {
                return false;
            }
        }
        return true;
    }

    /** The id before the change; null if the ref was created. */
    @Nullable
    public CommitId getOldId() {
        return oldId;
    }

    /** The id after the change; null if the ref was deleted. */
    @Nullable
    public CommitId getNewId() {
        return newId;
    }

    @Nullable
    public CommandArgs getWho() {
        return who;
    }

    /** Whether the entry is a step inside a rebase (its start, picks, squashes...) rather than its result. */
    public boolean isIntermediate() {
        return message.startsWith("rebase") && !message.contains("(finish)") && !message.contains("(abort)");
    }

    /** What tells the entry among those of the reflog when it is read again. */
    @NotNull
    public Object getKey() {
        return Arrays.asList(oldId, newId, getDate(), message);
    }

    /** When the ref was changed; null if the line names no one. */
    @Nullable
    public Date getDate() {
        return who != null ? who.getDate() : null;
    }

    @NotNull
    public String getMessage() {
        return message;
    }
}
