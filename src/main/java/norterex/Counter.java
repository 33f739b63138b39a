package norterex;

/**
 * Mutable int holder for lambdas and visitors that count or remember a position.
 */
public final class Counter {
    private int value;

    public Counter(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public void set(int value) {
        this.value = value;
    }

    public void add(int delta) {
        value += delta;
    }

    public void increment() {
        value++;
    }

    public void record(int value) {
        this.value = value;
    }

    public int result() {
        return value;
    }
}
