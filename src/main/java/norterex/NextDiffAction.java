package norterex;

import org.jetbrains.annotations.NotNull;

/** Goes to the next difference of the view's change, else to the change after it. */
final class NextDiffAction extends Action2 {
    @NotNull
    private final AbstractChangeView view;

    NextDiffAction(@NotNull AbstractChangeView view) {
        super("Next Change");
        this.view = view;
    }

    @Override
    protected void execute() {
        view.navigate(true);
    }
}
