/*
 * Converts UUIDs to and from 32-digit hex strings without dashes, writing the most- then
 * least-significant halves in big-endian byte order. When reading, it also accepts the standard
 * dashed form.
 */
package norterex;

import java.util.HexFormat;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

final class UuidHex {

  private static final HexFormat hexFormat = HexFormat.of();

  @NotNull
  static String toHex(@NotNull UUID value) {
    byte[] bytes = new byte[16];
    long msb = value.getMostSignificantBits();
    long lsb = value.getLeastSignificantBits();

    for (int i = 0; i < 8; i++) {
      bytes[i] = (byte)(msb >>> (56 - i * 8));
      bytes[8 + i] = (byte)(lsb >>> (56 - i * 8));
    }
    return hexFormat.formatHex(bytes);
  }

  @NotNull
  static UUID fromHex(@NotNull String value) {
    // Any length other than 32 goes to UUID.fromString, so dashed text parses there and other bad
    // input fails there with that method's exception.
    if (value.length() != 32)
      return UUID.fromString(value);

    byte[] bytes;
    try {
      bytes = hexFormat.parseHex(value);
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("Invalid workflow UUID hex: " + value, e);
    }

    long msb = 0;
    long lsb = 0;
    for (int i = 0; i < 8; i++) {
      msb = (msb << 8) | Byte.toUnsignedLong(bytes[i]);
      lsb = (lsb << 8) | Byte.toUnsignedLong(bytes[8 + i]);
    }
    return new UUID(msb, lsb);
  }
}
