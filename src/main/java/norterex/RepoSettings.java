package norterex;

/**
 * The repository's own settings, kept with its model.
 */
public class RepoSettings {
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
}
