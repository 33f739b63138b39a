/*
 * Matches objects by whether they are enabled: matches casts each tested object to SelectionModel
 * and delegates to checkEnabled, which subclasses may override.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractSelectionFilter extends StateCondition {
    protected AbstractSelectionFilter(@NotNull SelectionModel selection) {
        super(selection);
    }

    protected boolean checkEnabled(@NotNull SelectionModel item) {
        return item.isEnabled();
    }

    @Override
    protected boolean matches(@NotNull Object o) {
        return this.checkEnabled((SelectionModel)o);
    }
}
