package norterex;

import org.jetbrains.annotations.NotNull;

/** An action on a changes view's layout: the view reads its state again (updateState) whenever its layout changes. */
abstract class ViewAction extends Action2 {
    @NotNull
    private final ChangeViewBase view;

    /** checkable: the action shows whether its layout is the one in use. */
    protected ViewAction(@NotNull ChangeViewBase view, boolean checkable) {
        this.view = view;
        setCheckable(checkable);
        view.addViewAction(this);
    }

    /** Reads the view's state into the action: enabled, checked. */
    protected abstract void updateState();

    protected abstract void perform();

    @Override
    protected void execute() {
        perform();
        view.updateLayout();
    }
}
