/*
 * Stamps model snapshots with numbers from one shared atomic counter. next() starts a chain with
 * parent -1, and successor() takes a fresh number and records the current one as parent. On a
 * fresh counter with no other calls in between, next() gives 1[-1] and its successor 2[1].
 */
package norterex;

import java.util.concurrent.atomic.AtomicInteger;

class ModelVersion {

    private static final AtomicInteger counter = new AtomicInteger();

    private final long sequence;
    private final long parentSequence;

    public static ModelVersion next() {
        return new ModelVersion(
                counter.incrementAndGet(),
                -1);
    }

    private ModelVersion(long sequence, long parent) {
        this.sequence = sequence;
        this.parentSequence = parent;
    }

    @Override
    public String toString() {
        return sequence + "[" + parentSequence + "]";
    }

    public ModelVersion successor() {
        return new ModelVersion(
                counter.incrementAndGet(),
                sequence);
    }
}
