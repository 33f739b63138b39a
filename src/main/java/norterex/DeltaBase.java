package norterex;

/**
 * A cached delta base: inflated content and pack type code.
 */
final class DeltaBase {
    final byte[] data;
    final int type;

    DeltaBase(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }
}
