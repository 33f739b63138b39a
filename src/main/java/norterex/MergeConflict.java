/*
 * Holds either one first change or a second and/or third change, each with a name, plus two
 * optional indices and a resolved flag; the constructor enforces that split. Iteration yields the
 * held changes as (change, name) batches: one for a first-only, second-only or third-only entry,
 * and two for second plus third, which is the count getPairCount reports.
 */
package norterex;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Either a single first change with its name, or a second and/or third change, each with its name.
 */
public final class MergeConflict implements Iterable<ChangeBatch> {

    private final ChangeInfo first, second, third;
    private final String firstName, secondName, thirdName;
    /**
     * Stored as given, with no check against which changes are present.
     */
    private final Integer firstIndex, secondIndex;
    private final boolean resolved;

    public MergeConflict(@NotNull ChangeInfo first, @NotNull String firstName, boolean resolved) {
        this(first, firstName, null, null, null, null, null, null, resolved);
    }

    public MergeConflict(@Nullable ChangeInfo first, @Nullable String firstName,
                         @Nullable ChangeInfo second, @Nullable String secondName, @Nullable ChangeInfo third, @Nullable String thirdName,
                         @Nullable Integer firstIndex, @Nullable Integer secondIndex, boolean resolved) {
        // A first change rules out the other two and needs a name; without it, at least one of
        // second and third is required, and each present one needs its name.
        if (first != null) {
            Check.notNull(firstName);
            Check.isTrue(second == null && third == null);
        } else {
            Check.isTrue(second != null || third != null);
            if (second != null) Check.notNull(secondName);
            if (third != null) Check.notNull(thirdName);
        }

        this.first = first;
        this.second = second;
        this.third = third;

        this.firstName = firstName;
        this.secondName = secondName;
        this.thirdName = thirdName;

        this.firstIndex = firstIndex;
        this.secondIndex = secondIndex;

        this.resolved = resolved;
    }

    @Override
    @NotNull
    public Iterator<ChangeBatch> iterator() {
        // Because the constructor forbids first alongside another change, testing first, then a
        // missing third, then a missing second covers every valid state; the last branch yields
        // second before third.
        if (first != null) {
            return Collections.singletonList(pair(first, firstName)).iterator();
        } else if (third == null) {
            return Collections.singletonList(pair(second, secondName)).iterator();
        } else if (second == null) {
            return Collections.singletonList(pair(third, thirdName)).iterator();
        } else {
            return Arrays.asList(new ChangeBatch[]{ pair(second, secondName), pair(third, thirdName) }).iterator();
        }
    }

    @Nullable
    public ChangeInfo getFirst() {
        return first;
    }

    @Nullable
    public String getFirstName() {
        return firstName;
    }

    @Nullable
    public ChangeInfo getSecond() {
        return second;
    }

    @Nullable
    public String getSecondName() {
        return secondName;
    }

    @Nullable
    public ChangeInfo getThird() {
        return third;
    }

    @Nullable
    public String getThirdName() {
        return thirdName;
    }

    /**
     * Given the constructor rules, this is true whenever first is set.
     */
    public boolean isOnlyFirst() {
        return first != null && second == null && third == null;
    }

    public boolean isOnlySecond() {
        return first == null && second != null && third == null;
    }

    public boolean isOnlyThird() {
        return first == null && second == null && third != null;
    }

    public boolean isSecondAndThird() {
        return first == null && second != null && third != null;
    }

    @Nullable
    public Integer getFirstIndex() {
        return firstIndex;
    }

    @Nullable
    public Integer getSecondIndex() {
        return secondIndex;
    }

    public boolean isResolved() {
        return resolved;
    }

    /**
     * 2 only in the second-and-third case, otherwise 1, matching the number of batches the
     * iterator yields.
     */
    public int getPairCount() {
        return first == null && third != null && second != null ? 2 : 1;
    }

    @NotNull
    private static ChangeBatch pair(@NotNull Object o1, @NotNull Object o2) {
        return new ChangeBatch(o1, o2);
    }

}
