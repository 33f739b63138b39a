package norterex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.jetbrains.annotations.NotNull;

/** Builds a comparison key from text parts: the hex SHA-256 of the parts, each ended by a zero byte. */
final class KeyBuilder {
    private final MessageDigest digest;

    private KeyBuilder(@NotNull MessageDigest digest) {
        this.digest = digest;
    }

    @NotNull
    static KeyBuilder create() {
        try {
            return new KeyBuilder(MessageDigest.getInstance("SHA-256"));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    void add(@NotNull String part) {
        digest.update(part.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }

    @NotNull
    String build() {
        return HexFormat.of().formatHex(digest.digest());
    }
}
