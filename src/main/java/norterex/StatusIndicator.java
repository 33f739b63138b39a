package norterex;

import org.jetbrains.annotations.Nullable;

/** An item that tells a state: whether it is active, and the tool tip that says what the state is. */
interface StatusIndicator {
    boolean isActive();

    @Nullable
    String getTooltip();
}
