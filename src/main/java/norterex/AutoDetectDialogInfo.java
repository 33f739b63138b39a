/*
 * Holds the six texts of the dialog that confirms an auto-detected agent configuration. All six
 * are set once by the constructor and only read back through the getters.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** The texts of the dialog that confirms an auto-detected agent configuration. */
final class AutoDetectDialogInfo {
    private final String id;
    private final String title;
    private final String heading;
    private final String message;
    private final String checkboxLabel;
    private final String buttonLabel;

    AutoDetectDialogInfo(@NotNull String id, @NotNull String title, @NotNull String heading, @NotNull String message,
                         @NotNull String checkboxLabel, @NotNull String buttonLabel) {
        this.id = id;
        this.title = title;
        this.heading = heading;
        this.message = message;
        this.checkboxLabel = checkboxLabel;
        this.buttonLabel = buttonLabel;
    }

    @NotNull
    String getId() {
        return id;
    }

    @NotNull
    String getTitle() {
        return title;
    }

    @NotNull
    String getHeading() {
        return heading;
    }

    @NotNull
    String getMessage() {
        return message;
    }

    @NotNull
    String getCheckboxLabel() {
        return checkboxLabel;
    }

    @NotNull
    String getButtonLabel() {
        return buttonLabel;
    }
}
