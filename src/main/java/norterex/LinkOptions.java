package norterex;

/** What a SmartLink carries besides the commit: the repository URL and the commit message. */
public final class LinkOptions {
    public final boolean includeUrl;
    public final boolean includeMessage;

    public LinkOptions(boolean includeUrl, boolean includeMessage) {
        this.includeUrl = includeUrl;
        this.includeMessage = includeMessage;
    }
}
