/*
 * Runs as an update job that asks the resolver for the link commit's availability, then returns an
 * event-thread task that applies the link to the tab, shows the resolver's failure, or shows the
 * controller's missing-commit error.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Shows a SmartLink's commit in the window of its repository, fetching it first if needed. */
final class OpenSmartLinkAction implements UpdateJob {
    @NotNull
    private final MainFrameController controller;
    @NotNull
    private final SmartLinkResolver resolver;
    @NotNull
    private final Repository5 repository;
    @NotNull
    private final SmartLink smartLink;
    @NotNull
    private final Tab tab;

    OpenSmartLinkAction(@NotNull MainFrameController controller, @NotNull SmartLinkResolver resolver,
                        @NotNull Repository5 repository, @NotNull SmartLink smartLink, @NotNull Tab tab) {
        this.controller = controller;
        this.resolver = resolver;
        this.repository = repository;
        this.smartLink = smartLink;
        this.tab = tab;
    }

    @Nullable
    @Override
    public EdtTask run(@NotNull Action3 progress, @NotNull CancelToken cancel) {
        final RepositoryAvailability availability;
        try {
            // The resolver gets the job's progress, so any fetch it does can report there.
            availability = resolver.resolveAvailability(repository, smartLink, progress);
        } catch (RepositoryException e) {
            // A resolver failure is not thrown out of run; it becomes a dialog shown later with
            // the reporter the task receives.
            return reporter -> ErrorDialogs.showError(e, false, reporter);
        }
        // Only a usable availability applies the link; every other state goes to the controller,
        // which is given the availability to build its error.
        if (availability.isUsable()) {
            return reporter -> controller.applySmartLink(smartLink, repository, tab, reporter);
        }
        return controller.createMissingCommitError(smartLink, availability);
    }
}
