package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A checksum over the lines of a file, see {@link Bootloader#computeChecksum(java.util.List)}.
 */
public final class ChecksumValue {
    @NotNull private final byte[] bytes;

    private ChecksumValue(@NotNull byte[] bytes) {
        this.bytes = bytes;
    }

    @NotNull
    public static ChecksumValue fromBytes(@NotNull byte[] bytes) {
        return new ChecksumValue(bytes.clone());
    }

    @Override
    public String toString() {
        return Strings.toHex(bytes, false, "");
    }
}
