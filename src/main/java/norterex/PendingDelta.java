package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * A delta still to be applied, in a chain from the requested object down to its base.
 */
final class PendingDelta {
    @Nullable final PendingDelta next;
    final long position;
    final int size;
    final int headerLength;

    PendingDelta(@Nullable PendingDelta next, long position, int size, int headerLength) {
        this.next = next;
        this.position = position;
        this.size = size;
        this.headerLength = headerLength;
    }
}
