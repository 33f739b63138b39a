package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A git attribute of a path, with its state (null if unspecified).
 */
public record Attribute(@NotNull String name, @Nullable AttributeValue value) {
}
