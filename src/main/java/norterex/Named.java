package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** A page of a settings dialog (PageBase): its title in the page list and its content. */
public interface Named {
    String getTitle();

    @NotNull
    Control createControl(@NotNull Composite parent);

    /** Gives the page's labelled controls their mnemonics once the dialog's buttons are made. */
    default void applySettings(@NotNull Mnemonics settings) {
    }
}
