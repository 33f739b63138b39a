package norterex;

import org.jetbrains.annotations.Nullable;

/** A form entry that gives its input as a value: null while it is empty. */
public interface ValueEditor {
    @Nullable
    String getValue();
}
