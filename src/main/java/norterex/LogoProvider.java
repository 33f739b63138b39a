package norterex;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

/** The logo an information dialog shows. */
@FunctionalInterface
public interface LogoProvider {
    @Nullable
    Image getLogo(@Nullable Shell shell);
}
