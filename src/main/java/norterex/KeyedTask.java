/*
 * Runnable that sets a ChangeMarker as a ModelPainter's model. Equality looks only at the identity
 * of that marker, so two tasks for the same marker are equal whatever their painter, and a set or
 * queue that deduplicates by equality keeps just one of them.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

class KeyedTask implements Runnable {
    private final ModelPainter model;
    private final ChangeMarker item;

    public KeyedTask(ModelPainter model, ChangeMarker line) {
        this.model = model;
        this.item = line;
    }

    @Override
    public boolean equals(@Nullable Object that) {
        if (this == that) {
            return true;
        }
        if (that == null || getClass() != that.getClass()) {
            return false;
        }
        KeyedTask other = (KeyedTask)that;
        return this.item == other.item;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.item);
    }

    @Override
    public void run() {
        this.model.setModel(this.item);
    }
}
