/*
 * Serves as the close callback of a repository chooser. It gets the button code and opens the
 * smart link in the dialog's repository only for OK; any other code does nothing.
 */
package norterex;

import java.util.function.IntConsumer;

import org.jetbrains.annotations.NotNull;

/** Opens a SmartLink in the repository chosen in the dialog, once it is confirmed. */
final class SelectRepositoryAction implements IntConsumer {
    @NotNull
    private final MainFrameController controller;
    @NotNull
    private final SmartLink smartLink;
    @NotNull
    private final SelectRepositoryDialog dialog;
    @NotNull
    private final SmartLinkResolver resolver;

    SelectRepositoryAction(@NotNull MainFrameController controller, @NotNull SmartLink smartLink,
                           @NotNull SelectRepositoryDialog dialog, @NotNull SmartLinkResolver resolver) {
        this.controller = controller;
        this.smartLink = smartLink;
        this.dialog = dialog;
        this.resolver = resolver;
    }

    @Override
    public void accept(int option) {
        if (option == BaseDialog.OK) {
            // The repository is read from the dialog when the callback runs, not when the action
            // was built.
            controller.openSmartLinkRepo(smartLink, dialog.getRepository(), resolver);
        }
    }
}
