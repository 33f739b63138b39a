package norterex;

import org.jetbrains.annotations.NotNull;

/** A dialog button that closes the dialog with its result. */
public final class ResultAction extends Action2 {
    @NotNull
    private final DialogKind dialog;
    private final int result;

    public ResultAction(@NotNull DialogKind dialog, @NotNull String label, int result) {
        super(label);
        this.dialog = dialog;
        this.result = result;
    }

    @Override
    protected void execute() {
        dialog.finish(result);
    }
}
