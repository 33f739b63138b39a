/*
 * Holds an annotated tag's parsed fields as immutable values: the tag object's own id, the id and
 * type of the object it points to, its name, an optional tagger and its message. TagDetails reads
 * the tagger and message from an instance it looks up in the ref store's tag infos.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A parsed annotated tag: the object it points to, its name, tagger and message.
 */
public final class TagInfo {
    @NotNull private final CommitId id;
    @NotNull private final CommitId objectId;
    @NotNull private final ObjectType objectType;
    @NotNull private final String tagName;
    /**
     * May be null; TagDetails then shows only the message.
     */
    @Nullable private final CommandArgs tagger;
    @NotNull private final String message;

    TagInfo(@NotNull CommitId id, @NotNull CommitId objectId, @NotNull ObjectType objectType, @NotNull String tagName,
              @Nullable CommandArgs tagger, @NotNull String message) {
        this.id = id;
        this.objectId = objectId;
        this.objectType = objectType;
        this.tagName = tagName;
        this.tagger = tagger;
        this.message = message;
    }

    /**
     * Only a null check.
     */
    public static boolean isPresent(@Nullable TagInfo tag) {
        return tag != null;
    }

    @NotNull
    public CommitId getId() {
        return id;
    }

    @NotNull
    public CommitId getTargetId() {
        // The pointed-to object need not be a commit; getType gives its kind.
        return objectId;
    }

    @NotNull
    public ObjectType getType() {
        return objectType;
    }

    @NotNull
    public String getTagName() {
        return tagName;
    }

    @Nullable
    public CommandArgs getTagger() {
        return tagger;
    }

    @NotNull
    public String getMessage() {
        return message;
    }
}
