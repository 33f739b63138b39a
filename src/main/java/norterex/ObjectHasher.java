package norterex;

import java.security.MessageDigest;

import org.jetbrains.annotations.NotNull;

/**
 * Computes the id git gives an object: the digest of "type size\0" and the content.
 */
final class ObjectHasher {
    private ObjectHasher() {
    }

    @NotNull
    static CommitId hash(@NotNull ObjectType type, byte @NotNull [] content, @NotNull CommitLabels labels) {
        MessageDigest digest = labels.newDigest();
        digest.update(ObjectDatabase.header(type, content.length));
        digest.update(content);
        return labels.fromBytes(digest.digest());
    }
}
