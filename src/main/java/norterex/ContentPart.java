package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** A part of a tab's content, one below the other in its {@link ContentLayout}. */
interface ContentPart {
    @NotNull
    Control createControl(@NotNull Composite parent);
}
