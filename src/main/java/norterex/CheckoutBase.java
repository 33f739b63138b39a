package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The base of the check-out actions: a window action on the shown tab's selection whose label the menus show. */
public abstract class CheckoutBase extends ViewRefAction {
    protected CheckoutBase(@NotNull StateProvider stateProvider) {
        super(stateProvider, ViewType.history, ViewType.agentCompact, ViewType.refs);
    }

    @Nullable
    public String getLabel() {
        return getText();
    }

    public void setLabel(@Nullable String label) {
        setText(label);
    }
}
