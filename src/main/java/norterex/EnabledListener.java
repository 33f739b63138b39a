package norterex;

import org.jetbrains.annotations.NotNull;

/** Told when a property of an action changes ("Enabled", "Text", "ToolTip", "Checked", "Image"). */
@FunctionalInterface
public interface EnabledListener {
    void propertyChanged(@NotNull String property);
}
