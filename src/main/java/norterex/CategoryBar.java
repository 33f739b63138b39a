package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/** A bar holding the category controls of a view; styled as "categories". */
public class CategoryBar extends Composite {
    public CategoryBar(@NotNull Composite parent) {
        super(parent, SWT.NONE);
    }
}
