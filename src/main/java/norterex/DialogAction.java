package norterex;

import org.jetbrains.annotations.NotNull;

/** A dialog button that chooses an option of its dialog. */
public class DialogAction extends Action2 {
    private final WindowHandle dialog;
    private final int option;

    public DialogAction(@NotNull WindowHandle dialog, @NotNull String text, int option) {
        super(text);
        this.dialog = dialog;
        this.option = option;
    }

    @Override
    protected void execute() {
        dialog.handleClose(option);
    }
}
