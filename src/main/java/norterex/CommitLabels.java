package norterex;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The object id format of a repository (SHA-1 or SHA-256): id length, digest, parsing.
 */
public final class CommitLabels {
    public static final CommitLabels SHA1 = new CommitLabels("sha1", "SHA-1", 20);
    public static final CommitLabels SHA256 = new CommitLabels("sha256", "SHA-256", 32);
    private static final int ABBREVIATED_LENGTH = 7;
    /** Hex digits of an id as shown abbreviated, and of a full SHA-1 id. */
    public static final Length ABBREVIATED = new Length(ABBREVIATED_LENGTH);
    public static final Length FULL = new Length(SHA1.idLength * 2);
    /** The hex length ids are shown with. */
    public static final Length hashLength = ABBREVIATED;
    /** The fewest hex digits git resolves as an abbreviated id. */
    public static final int MIN_LENGTH = 4;

    @NotNull private final String name;
    @NotNull private final String digestAlgorithm;
    private final int idLength;

    private CommitLabels(@NotNull String name, @NotNull String digestAlgorithm, int idLength) {
        this.name = name;
        this.digestAlgorithm = digestAlgorithm;
        this.idLength = idLength;
    }

    /** The abbreviated id for display. */
    @NotNull
    public static String format(@NotNull CommitId id) {
        return id.toHexString().substring(0, ABBREVIATED_LENGTH);
    }

    /** A hexadecimal id (or its prefix) abbreviated for display. */
    @NotNull
    public static String abbreviate(@NotNull String hex) {
        return hex.length() > ABBREVIATED_LENGTH ? hex.substring(0, ABBREVIATED_LENGTH) : hex;
    }

    /** The format for an "extensions.objectFormat" value. */
    @NotNull
    public static CommitLabels forName(@NotNull String name) throws StorageException {
        if (name.equalsIgnoreCase(SHA1.name)) {
            return SHA1;
        }
        if (name.equalsIgnoreCase(SHA256.name)) {
            return SHA256;
        }
        throw new StorageException("Unknown object format \"" + name + "\"");
    }

    /** The format whose full ids look like the text, if any. */
    @Nullable
    public static CommitLabels forHash(@NotNull String hex) {
        return SHA1.matches(hex) ? SHA1 : SHA256.matches(hex) ? SHA256 : null;
    }

    /** The length of an id in bytes. */
    public int getIdLength() {
        return idLength;
    }

    @NotNull
    public MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance(digestAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @NotNull
    public CommitId fromBytes(byte @NotNull [] bytes) {
        return fromBytes(bytes, 0);
    }

    @NotNull
    public CommitId fromBytes(byte @NotNull [] bytes, int offset) {
        return new CommitId(Arrays.copyOfRange(bytes, offset, offset + idLength));
    }

    /** Whether the text is a full hexadecimal id of this format. */
    public boolean matches(@NotNull String hex) {
        return hex.length() == idLength * 2 && hex.chars().allMatch(c -> Character.digit(c, 16) >= 0);
    }

    /** Parses a full hexadecimal id; throws an IllegalArgumentException if the text is none. */
    @NotNull
    public CommitId parseId(@NotNull String hex) {
        if (hex.length() != idLength * 2) {
            throw new IllegalArgumentException("Invalid object id '" + hex + "'");
        }
        byte[] raw = new byte[idLength];
        for (int i = 0; i < idLength; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Invalid object id '" + hex + "'");
            }
            raw[i] = (byte) (high << 4 | low);
        }
        return new CommitId(raw);
    }

    @Override
    public String toString() {
        return name;
    }

    /** A number of hex digits. */
    public static final class Length {
        private final int length;

        private Length(int length) {
            this.length = length;
        }

        public int getLength() {
            return length;
        }

        public int value() {
            return length;
        }
    }
}
