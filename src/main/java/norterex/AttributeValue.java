package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The state of a git attribute: set ("attr"), unset ("-attr") or set to a value ("attr=value").
 */
public final class AttributeValue {
    public static final AttributeValue SET = new AttributeValue(null);
    public static final AttributeValue UNSET = new AttributeValue(null);

    @Nullable private final String value;

    private AttributeValue(@Nullable String value) {
        this.value = value;
    }

    @NotNull
    static AttributeValue of(@NotNull String value) {
        return new AttributeValue(value);
    }

    /** The value; null if the attribute is just set or unset. */
    @Nullable
    public String value() {
        return value;
    }

    @Override
    public String toString() {
        return this == SET ? "set" : this == UNSET ? "unset" : value;
    }
}
