package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Who is told how the installation of an update goes (UpdateInstaller): its stages, a failure or warning with its
 * details, and a problem the user has to clear before the installer tries again.
 */
public interface ProgressReporter {
    void updateStarted();

    void buildingStarted();

    void verifyingStarted();

    void activatingStarted();

    void activated();

    void cleanupStarted();

    void showError(@NotNull String message, @NotNull String details);

    void showWarning(@NotNull String message, @NotNull String details);

    /** Returns once the user has been told; the installer then tries again. */
    void askRetry(@NotNull String message, @NotNull String details);
}
