package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A provider of menu items. */
public interface MenuItemContributor {
	/** Allows the implementor of {@link MenuItemContributor} to install items into a menu. */
	void createMenuItems(int localIndex, final @Nullable Integer remoteIndex, @NotNull ActionSink sink); }
