package norterex;

import java.util.function.IntConsumer;

import org.jetbrains.annotations.NotNull;

/** Clones the SmartLink's repository into a main window once the dialog is confirmed; the link is applied to the clone. */
final class CloneRepositoryAction implements IntConsumer {
    @NotNull
    private final MainFrameController controller;
    @NotNull
    private final String cloneUrl;
    @NotNull
    private final SmartLink smartLink;

    CloneRepositoryAction(@NotNull MainFrameController controller, @NotNull String cloneUrl, @NotNull SmartLink smartLink) {
        this.controller = controller;
        this.cloneUrl = cloneUrl;
        this.smartLink = smartLink;
    }

    @Override
    public void accept(int option) {
        if (option == ConfirmDialog.CONFIRMED) {
            controller.context.getRepoOpener().open(cloneUrl, controller.getTab(null, false), smartLink);
        }
    }
}
