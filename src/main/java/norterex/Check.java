/*
 * Assertion helpers that throw ConsistencyException when a condition fails. The many boolean
 * variants route to check, which throws with the fixed message "check failed", to assertTrue with
 * a message, or to checkWithMessage. The value variants route to notNull and return their
 * argument, so a check can sit inside an expression.
 */
package norterex;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Assertions: each throws a {@link ConsistencyException} when its condition does not hold. */
public final class Check {
    /**
     * Static helpers only; never instantiated.
     */
    private Check() {
    }

    public static void isTrue(boolean condition) {
        check(condition);
    }

    public static void assertTrue(boolean condition) {
        check(condition);
    }

    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new ConsistencyException(message);
        }
    }

    public static void assertTrue(boolean condition, @NotNull Supplier<String> message) {
        checkWithMessage(condition, message);
    }

    public static void that(boolean condition) {
        check(condition);
    }

    public static void that(boolean condition, String message) {
        assertTrue(condition, message);
    }

    public static void that(boolean condition, @NotNull Supplier<String> message) {
        checkWithMessage(condition, message);
    }

    public static void require(boolean condition) {
        check(condition);
    }

    public static void ensure(boolean condition) {
        check(condition);
    }

    public static void state(boolean condition) {
        check(condition);
    }

    public static void verify(boolean condition) {
        check(condition);
    }

    public static void verify(boolean condition, String message) {
        assertTrue(condition, message);
    }

    public static void check(boolean condition) {
        if (!condition) {
            throw new ConsistencyException("check failed");
        }
    }

    /**
     * The supplier is called only when the condition fails, so a costly message is built only
     * then.
     */
    public static void checkWithMessage(boolean condition, @NotNull Supplier<String> message) {
        if (!condition) {
            throw new ConsistencyException(message.get());
        }
    }

    public static void requireMessage(boolean condition, @NotNull Supplier<String> message) {
        checkWithMessage(condition, message);
    }

    @NotNull
    public static <T> T notNull(@Nullable T value) {
        // A null value fails with the message "value expected".
        return notNull(value, "value expected");
    }

    @NotNull
    public static <T> T notNull(@Nullable T value, String message) {
        if (value == null) {
            throw new ConsistencyException(message);
        }
        return value;
    }

    /**
     * A Boolean object passed to check binds to this overload rather than check(boolean), because
     * that needs no unboxing. Only its nullness is then tested, not its value.
     */
    @NotNull
    public static <T> T check(@Nullable T value) {
        return notNull(value);
    }

    @NotNull
    public static <T> T check(@Nullable T value, String message) {
        return notNull(value, message);
    }

    @NotNull
    public static <T> T require(@Nullable T value) {
        return notNull(value);
    }

    @NotNull
    public static <T> T checkNotNull(@Nullable T value) {
        return notNull(value);
    }

    @NotNull
    public static <T> T nonNull(@Nullable T value) {
        return notNull(value);
    }

    @NotNull
    public static <T> T requireNonNull(@Nullable T value) {
        return notNull(value);
    }

    @NotNull
    public static <T> T assertNotNull(@Nullable T value) {
        return notNull(value);
    }

    @NotNull
    public static <T> T assertNotNull(@Nullable T value, String message) {
        return notNull(value, message);
    }

    /** Returns {@code value}; a null one fails unless {@code allowNull}. */
    public static <T> T requirePresent(@Nullable T value, String message, boolean allowNull) {
        // Unlike notNull, a null value passes through when allowNull is true, so the result may be
        // null.
        if (value == null && !allowNull) {
            throw new ConsistencyException(message);
        }
        return value;
    }
}
