package norterex;

import org.jetbrains.annotations.Nullable;

/** A drop's answer: the target (null when the drop is refused), where it goes, and the message telling why or what. */
final class ExecResult<A, B, C> {
    @Nullable
    final A first;
    @Nullable
    final B second;
    @Nullable
    final C third;

    ExecResult(@Nullable A first, @Nullable B second, @Nullable C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
