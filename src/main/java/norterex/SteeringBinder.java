/*
 * Attaches a Steerer and returns a handle; NONE ignores it, returning a handle that does nothing.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface SteeringBinder {
    SteeringBinder NONE = steerer -> () -> {};

    @NotNull
    SteeringHandle bindSteering(@NotNull Steerer steerer);
}
