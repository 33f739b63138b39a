package norterex;

/**
 * The repository's own settings, kept with its model.
 */
public class RepoSettings {
    // the View toggles of what the repository's files pane lists, by their ids
    private final java.util.Map<Event2, Action2> toggles = new java.util.LinkedHashMap<>();
    /** Whether the SmartLinks copied for this repository carry its URL and the commit message; neither by default. */
    private boolean includeUrl;
    private boolean includeMessage;

    public boolean isIncludeUrl() {
        return includeUrl;
    }

    public void setIncludeUrl(boolean includeUrl) {
        this.includeUrl = includeUrl;
    }

    public boolean isIncludeMessage() {
        return includeMessage;
    }

    public void setIncludeMessage(boolean includeMessage) {
        this.includeMessage = includeMessage;
    }

    /** The View toggle of the id (Show Untracked Files, ...), as the files pane's View menu lists it. */
    public Action2 getToggle(@org.jetbrains.annotations.NotNull Event2 id) {
        return toggles.get(id);
    }

    public java.util.Collection<Action2> getToggles() {
        return toggles.values();
    }

    /** Adds a View toggle under the id it is bound to. */
    public void addToggle(@org.jetbrains.annotations.NotNull Action2 toggle) {
        toggles.put(toggle.getId(), toggle);
    }
}
