package norterex;

// Pull request terminology as used by Azure DevOps
public class AzureDevOpsLabels {
    public static final PullRequestTerms TERMS = new PullRequestTerms("Azure DevOps",
            "pull request", "pull requests",
            "Pull Request", "Pull Requests", "Pr", "Abandon");

    public String getTitle() {
        return TERMS.getTitle();
    }

    public String getNoun() {
        return TERMS.getNoun();
    }
}
