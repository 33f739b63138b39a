package norterex;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/** Makes the text control of the details pane's comparison panel (GraphPanel). */
public interface ComparisonPanelFactory {
    @NotNull
    StyledText createText(@NotNull Composite parent);
}
