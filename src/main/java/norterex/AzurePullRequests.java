/*
 * Lists, creates and abandons pull requests for repositories that have a remote on Azure DevOps.
 * Each operation takes the first remote URL that find parses into a Location. It then builds a
 * fresh AzureDevOpsClient for that organization and project with the token from the azure.token
 * setting, and sends REST calls under _apis/git/repositories/<repository>. Read failures are
 * logged and give null; write failures become a RepositoryException that names the host.
 */
package norterex;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

/**
 * The active pull requests of a repository whose remote is a repository on Azure DevOps: a remote URL
 * &lt;organizations' host (setting azure.orgUrl)&gt;/ORG/PROJECT/_git/REPO, read through {@link AzureDevOpsClient} with the
 * personal access token of the setting azure.token.
 */
final class AzurePullRequests {
    /**
     * Has the same logger name as AzureRestClient; here it records failed reads.
     */
    private static final Logger LOG = LoggerFactory.getLogger("norterex.azure");

    // the organization, project and repository a remote URL names on the organizations' host
    record Location(@NotNull String host, @NotNull String organization, @NotNull String project, @NotNull String repository) {
    }

    /**
     * Creates pull requests on Azure DevOps (Remote > Create Pull Request): from the branch of the remote repository the
     * local branch was pushed to (the branch of its name) into the target branch, or the repository's default branch;
     * titled with the branch's name.
     */
    static final PullRequestProvider PROVIDER = new PullRequestProvider() {
        @NotNull
        @Override
        public AzureDevOpsLabels getLabels(@Nullable ConversationRef repository) {
            return new AzureDevOpsLabels();
        }

        @NotNull
        @Override
        public BranchPusher getPusher(@NotNull ConversationRef repository) {
            // The pusher resolves the repository's Azure location each time it runs, not when it
            // is created.
            return (branch, target, remote) -> {
                final ProviderSelection selection = ProviderSelection.of(repository);
                // Without an Azure selection there is no location to post to, so the push fails
                // before any request is sent.
                if (!selection.hasValue()) {
                    throw new RepositoryException("No remote of the repository is on Azure DevOps.");
                }
                final Location location = Check.notNull(selection.getValue()).getPullRequest().repository();
                final String repositoryPath = "_apis/git/repositories/" + location.repository();
                try {
                    final AzureDevOpsClient client = createClient(location);
                    // A given target becomes a full branch ref. Otherwise the repository resource
                    // is read and its defaultBranch is used as is, so a missing field gives the
                    // text "null" as the target.
                    final String targetRef = target != null ? BranchRef2.HEADS + target.getBaseName()
                            : String.valueOf(((JSONObject) client.get(ResourceScope.project, repositoryPath, JSONObject.class)).get("defaultBranch"));
                    final JSONObject request = new JSONObject();
                    request.put("sourceRefName", BranchRef2.HEADS + branch.getBaseName());
                    request.put("targetRefName", targetRef);
                    // The title is the branch's base name; no description is sent.
                    request.put("title", branch.getBaseName());
                    client.post(ResourceScope.project, repositoryPath + "/pullrequests", JSONObject.class, request);
                }
                catch (Exception e) {
                    throw new RepositoryException("The pull request could not be created on " + location.host() + ".", e);
                }
            };
        }
    };

    private AzurePullRequests() {
    }

    /** The repository's pull requests, null when none of its remotes is on Azure DevOps; the previous state when nothing changed. */
    @Nullable
    static ProviderMerge load(@NotNull ConversationRef repository, @NotNull ProviderMerge previous) {
        // The first remote that parses as an Azure repository wins; any later Azure remotes are
        // ignored.
        final Location location = repository.getRepository().getRemoteUrls().stream().map(AzurePullRequests::find)
                .filter(found -> found != null).findFirst().orElse(null);
        // With no Azure remote the result is null, the same as for a failed read below.
        if (location == null) {
            return null;
        }
        final List<PullRequest> pullRequests = new ArrayList<>();
        try {
            // Only active pull requests are requested, and each entry is converted as its page
            // arrives.
            createClient(location).getAll(ResourceScope.project, "_apis/git/repositories/" + location.repository()
                                                                 + "/pullrequests?searchCriteria.status=active", true, new PageCollector() {
                @Override
                public int getMaxPages() {
                    // Caps the pages read at 20, which bounds the number of requests for
                    // repositories with many open pull requests.
                    return 20;
                }

                @Override
                public void accept(@NotNull JSONObject value) {
                    pullRequests.add(toPullRequest(location, value));
                }

                @Override
                public void finishPage() {
                }
            });
        }
        catch (IOException | RuntimeException e) {
            // A network or parse error drops the whole list, and so does a malformed entry that
            // fails in toPullRequest. Null is returned and the entries collected so far are
            // discarded.
            LOG.warn("Pull requests of " + location + " could not be read: " + e.getMessage());
            return null;
        }
        // The collected list replaces the previous state's pull requests and is labelled with the
        // Azure DevOps terms.
        return previous.withPullRequests(AzureDevOpsLabels.TERMS, pullRequests);
    }

    /** Closes (abandons) the repository's pull request on Azure DevOps: the branch list's Close. */
    static void close(@NotNull ConversationRef repository, @NotNull PullRequest pullRequest) throws RepositoryException {
        // Uses the same remote lookup as load, but here a repository without an Azure remote is an
        // error.
        final Location location = repository.getRepository().getRemoteUrls().stream().map(AzurePullRequests::find)
                .filter(found -> found != null).findFirst().orElse(null);
        if (location == null) {
            throw new RepositoryException("No remote of the repository is on Azure DevOps.");
        }
        final JSONObject request = new JSONObject();
        // Closing is a PATCH that sets the status to abandoned on the pull request with this
        // number.
        request.put("status", "abandoned");
        try {
            createClient(location).patch(ResourceScope.project, "_apis/git/repositories/" + location.repository() + "/pullrequests/"
                                                                + pullRequest.getNumber(), JSONObject.class, request);
        }
        catch (Exception e) {
            throw new RepositoryException("The pull request could not be closed on " + location.host() + ".", e);
        }
    }

    @Nullable
    static Location find(@NotNull String remoteUrl) {
        final String base = AzureHosts.orgBase().format(false);
        // The prefix always ends with a slash, so the split below starts at the organization.
        final String prefix = base.endsWith("/") ? base : base + "/";
        // https://user@host/... : the user part is not part of the match
        final String url = remoteUrl.replaceFirst("^(https?://)[^@/]*@", "$1");
        if (!url.startsWith(prefix)) {
            return null;
        }
        // split drops trailing empty strings, so a trailing slash still leaves four parts, while
        // any extra path segment makes more than four and fails the match.
        final String[] parts = url.substring(prefix.length()).split("/");
        if (parts.length != 4 || !parts[2].equals("_git")) {
            return null;
        }
        // A prefix without a host gives an empty host rather than null.
        final String host = URI.create(prefix).getHost();
        return new Location(host != null ? host : "", parts[0], parts[1], parts[3].endsWith(".git") ? parts[3].substring(0, parts[3].length() - 4) : parts[3]);
    }

    /**
     * Each call builds new HTTP settings and a new client, and nothing is reused between calls.
     * The organization URL is the organizations' host resolved with the organization name, and an
     * unset token defaults to the empty string.
     */
    @NotNull
    private static AzureDevOpsClient createClient(@NotNull Location location) {
        final HttpSettings settings = new HttpSettings();
        final UrlConnector connector = URL::openConnection;
        final String orgUrl = RepoUrl.resolve(AzureHosts.orgBase(), RelativePath.of(location.organization())).format(false);
        final AzureClient tokens = AzureDevOpsClient.createClient(new ClientOptions(Settings.get("azure.token", ""), true), settings,
                                                                  connector, null, null);
        return new AzureDevOpsClient(new AzureConfig(orgUrl), new Credentials(location.host(), settings, null, null), tokens,
                                     location.project(), connector, settings, Cleanup.getErrorReporter(), null);
    }

    /**
     * Converts one JSON entry. A missing pullRequestId makes the unboxing throw a
     * NullPointerException, which load catches as a RuntimeException.
     */
    @NotNull
    private static PullRequest toPullRequest(@NotNull Location location, @NotNull JSONObject json) {
        final long number = ((Number) json.get("pullRequestId")).longValue();
        final JSONObject createdBy = (JSONObject) json.get("createdBy");
        // The author falls back from uniqueName to id and the display name falls back to the
        // author; both are empty when createdBy is absent.
        final String author = createdBy != null ? String.valueOf(createdBy.getOrDefault("uniqueName", createdBy.get("id"))) : "";
        final String authorName = createdBy != null ? String.valueOf(createdBy.getOrDefault("displayName", author)) : author;
        // The source and target sides both point at the same repository, named
        // organization/project plus the repository.
        final RepoLocation repo = new RepoLocation(location.organization() + "/" + location.project(), location.repository());
        final PullRequestDetails details = new PullRequestDetails(
                new UserInfo(authorName),
                new PullRequestDetails.Side(repo, BranchRef2.of(String.valueOf(json.get("sourceRefName")))),
                new PullRequestDetails.Side(repo, BranchRef2.of(String.valueOf(json.get("targetRefName")))));
        // The id joins host, organization, project, repository and number, e.g.
        // azure:dev.azure.com/org/proj/repo#42.
        return new PullRequest("azure:" + location.host() + "/" + location.organization() + "/" + location.project() + "/"
                               + location.repository() + "#" + number, number, String.valueOf(json.get("title")),
                               PullDirection.outgoing, new PullRequest.Origin(new PullRequest.Account(author)), details, null, null);
    }
}
