package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Describes a context menu by action ids for the selection it is shown for. */
public abstract class MenuProvider {
    public abstract void buildMenu(@Nullable List selection, @NotNull ContextMenuItems menu);
}
