package norterex;

import org.jetbrains.annotations.Nullable;

/** Shows whether tasks are active and the message and details of the first active one (StateAggregator). */
public interface ActivityListener {
    void setActive(boolean active);

    void setMessage(@Nullable String message);

    void setDetails(@Nullable String details);
}
