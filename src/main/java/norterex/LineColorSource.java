package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;

/** Where an overview ruler puts one change range (its first and last line) and in which colour. */
public interface LineColorSource {
    int getStripeStart(Object range);

    int getStripeEnd(Object range);

    @NotNull
    Color getStripeColorOf(@NotNull Object range, @NotNull Color color);
}
