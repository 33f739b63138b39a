package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The inner-line changes of the modified blocks of a comparison, in order. */
public final class ChangeList2 {

    /** Receives the changed ranges of one line. */
    @FunctionalInterface
    public interface LineConsumer {
        void accept(int line, @NotNull List<SelectionRange> changes);
    }

    @NotNull
    private final List<Mismatch> mismatches;

    public ChangeList2(@NotNull List mismatches) {
        this.mismatches = List.copyOf(mismatches);
    }

    @NotNull
    public List<Mismatch> getMismatches() {
        return mismatches;
    }

    /** The inner-line changes of the block that starts at the given lines, or {@code null}. */
    @Nullable
    public Mismatch find(int leftStart, int rightStart) {
        for (Mismatch mismatch : mismatches) {
            if (mismatch.leftStart() == leftStart && mismatch.rightStart() == rightStart) {
                return mismatch;
            }
        }
        return null;
    }

    /** Hands each line of both sides that has inner-line changes to the consumer of its side. */
    public void distribute(@NotNull LineConsumer left, @NotNull LineConsumer right, int leftLineCount, int rightLineCount) {
        for (Mismatch mismatch : mismatches) {
            List<SelectionRange>[] leftChanges = mismatch.result().getFirstChanges();
            for (int i = 0; i < leftChanges.length && mismatch.leftStart() + i < leftLineCount; i++) {
                left.accept(mismatch.leftStart() + i, leftChanges[i]);
            }
            List<SelectionRange>[] rightChanges = mismatch.result().getSecondChanges();
            for (int i = 0; i < rightChanges.length && mismatch.rightStart() + i < rightLineCount; i++) {
                right.accept(mismatch.rightStart() + i, rightChanges[i]);
            }
        }
    }
}
