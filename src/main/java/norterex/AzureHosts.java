package norterex;

/**
 * The Azure DevOps services' base URLs: the profile and account service (azure.url) and the organizations' host
 * (azure.orgUrl); the settings point the program at another server.
 */
final class AzureHosts {
    static final RepoUrl BASE = RepoUrl.parse(Settings.get("azure.url", "https://app.vssps.visualstudio.com/"));
    static final RepoUrl ORG_BASE = orgBase();

    /** The organizations' host as the setting names it now (ORG_BASE keeps the value read first). */
    static RepoUrl orgBase() {
        return RepoUrl.parse(Settings.get("azure.orgUrl", "https://dev.azure.com/"));
    }

    private AzureHosts() {
    }
}
