package norterex;

import java.util.HexFormat;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Encodes UUIDs into compact 32-character lowercase hex strings and parses both that
 * form and the standard dashed form.
 */
public final class UuidCodec {
    private static final HexFormat HEX = HexFormat.of();

    /**
     * Returns the 32-character lowercase hex encoding of the UUID (16 bytes MSB first).
     */
    public static @NotNull String uuidToString(@NotNull UUID uuid) {
        byte[] bytes = new byte[16];
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (msb >>> (56 - i * 8));
            bytes[8 + i] = (byte) (lsb >>> (56 - i * 8));
        }
        return HEX.formatHex(bytes);
    }

    /**
     * Parses a UUID from either the 32-character compact hex form or the standard
     * dashed form.
     */
    public static @NotNull UUID parseUuid(@NotNull String text) {
        if (text.length() == 32) {
            byte[] bytes = HEX.parseHex(text);
            long msb = 0;
            long lsb = 0;
            for (int i = 0; i < 8; i++) {
                msb = (msb << 8) | Byte.toUnsignedLong(bytes[i]);
                lsb = (lsb << 8) | Byte.toUnsignedLong(bytes[8 + i]);
            }
            return new UUID(msb, lsb);
        }
        return UUID.fromString(text);
    }
}
