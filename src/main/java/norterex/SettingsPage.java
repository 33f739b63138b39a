package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** A page of the AI setup (AiConfigWriter): its title, what it is about, its controls, and what it saves. */
abstract class SettingsPage {
    @NotNull
    private final String title;
    @NotNull
    private final AiConfigWriter wizard;

    protected SettingsPage(@NotNull String title, @NotNull AiConfigWriter wizard) {
        this.title = title;
        this.wizard = wizard;
    }

    @NotNull
    public String getTitle() {
        return title;
    }

    public abstract String getDescription();

    @NotNull
    public abstract Control createControl(@NotNull Composite parent);

    /** Hands the page's choices to the wizard, then goes on with the callback. */
    protected void onSave(@NotNull Runnable callback) {
        callback.run();
    }

    @NotNull
    public AiConfigWriter getWizard() {
        return wizard;
    }
}
