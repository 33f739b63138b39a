package norterex;

import org.jetbrains.annotations.Nullable;

/** A mutable holder, e.g. for a value set inside a lambda and read after it. */
public final class LazyRef<T> {
    private volatile T value;

    public LazyRef() {
    }

    public LazyRef(@Nullable T value) {
        this.value = value;
    }

    @Nullable
    public T get() {
        return value;
    }

    public void set(@Nullable T value) {
        this.value = value;
    }
}
