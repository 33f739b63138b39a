package norterex;

import org.jetbrains.annotations.NotNull;

/** Goes to the previous difference of the view's change, else to the change before it. */
final class PreviousDiffAction extends Action2 {
    @NotNull
    private final AbstractChangeView view;

    PreviousDiffAction(@NotNull AbstractChangeView view) {
        super("Previous Change");
        this.view = view;
    }

    @Override
    protected void execute() {
        view.navigate(false);
    }
}
