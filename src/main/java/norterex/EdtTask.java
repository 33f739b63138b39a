/*
 * A unit of work run on the EDT with an ErrorReporter, plus helpers that merge optional tasks into
 * one.
 */
package norterex;

import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface EdtTask {
    void runInEdt(@NotNull final ErrorReporter target);

    @Nullable
    static EdtTask combine(@Nullable final EdtTask task1,
                           @Nullable final EdtTask task2) {
        // Null stands for no task, so combining with null returns the other task unchanged, and
        // two nulls give null.
        if (task1 == null) {
            return task2;
        }
        if (task2 == null) {
            return task1;
        }
        return target -> {
            task1.runInEdt(target);
            task2.runInEdt(target);
        };
    }

    @Nullable
    static EdtTask combineAll(@NotNull final EdtTask... tasks) {
        // Nulls are dropped first: combineAll(a, null, b) runs a and then b, and an all-null call
        // returns null.
        final EdtTask[] notNulls = Arrays.stream(tasks).filter(Objects::nonNull)
                .toArray(EdtTask[]::new);
        if (notNulls.length == 0) {
            return null;
        }
        if (notNulls.length == 1) {
            return notNulls[0];
        }
        return target -> {
            for (final EdtTask notNull : notNulls) {
                notNull.runInEdt(target);
            }
        };
    }
}
