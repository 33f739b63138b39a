/*
 * Turns a Jenkins server's JSON API into build statuses for a set of commits. loadStatuses fetches
 * the job list, then each job's builds, and toStatus turns a build into a status only if one of
 * its actions records a well-formed SHA1 and a remote URL of the repository. Per job and commit,
 * the build with the highest number is kept, and each kept status goes to the StatusClient
 * together with the shared output list. Any I/O failure or unexpected JSON shape ends the whole
 * load with a GraphException.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Reads builds from a Jenkins server's JSON API: its jobs, and each job's builds with the revision and remote URLs the Git
 * plugin records (BuildData). A job's newest build of a commit counts; only builds from the repository's remotes are taken.
 */
final class JenkinsClient {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.ci");
    /**
     * The tree parameters keep the responses to the listed fields; %5B and %5D are URL-encoded
     * square brackets.
     */
    private static final String JOBS = "api/json?tree=jobs%5Bname,url%5D";
    private static final String BUILDS = "api/json?tree=builds%5Bnumber,result,building,timestamp,url,actions%5BlastBuiltRevision%5BSHA1%5D,remoteUrls%5D%5D";

    /**
     * Passed unchanged with every request; null when the credentials are incomplete.
     */
    private final @Nullable String authorization;

    /** A client with the credentials of the settings jenkins.user and jenkins.token (an API token), if set. */
    @NotNull
    static JenkinsClient create(@NotNull SettingsStore store) {
        final String user = store.getString("user");
        final String token = store.getString("token");
        // Basic authentication is built only when both user and token are set, from "user:token"
        // in UTF-8 and Base64; if either is missing, authorization is null.
        return new JenkinsClient(user != null && token != null
                                 ? "Basic " + Base64.getEncoder().encodeToString((user + ":" + token).getBytes(StandardCharsets.UTF_8))
                                 : null);
    }

    private JenkinsClient(@Nullable String authorization) {
        this.authorization = authorization;
    }

    /** The newest build of each job for each of the commits. */
    @NotNull
    List<JenkinsBuildStatus> loadStatuses(@NotNull JenkinsLocation location, @NotNull StatusClient client, @NotNull Set commits,
                                          @NotNull CommitLabels format, @NotNull ProgressMonitor progress) throws GraphException {
        final List<JenkinsBuildStatus> statuses = new ArrayList<>();
        try {
            final JSONObject server = (JSONObject) client.getJson(JOBS, authorization);
            // Keyed by job name, a space and the commit's hex id, so the same commit built by two
            // jobs keeps one entry for each job.
            final Map<String, JenkinsBuildStatus> newest = new HashMap<>();
            for (Object jobEntry : array(server, "jobs")) {
                final JSONObject job = (JSONObject) jobEntry;
                final String jobName = String.valueOf(job.get("name"));
                final String jobUrl = String.valueOf(job.get("url"));
                // The builds are requested under the job's normalized URL followed by "/" and the
                // builds query.
                final JSONObject builds = (JSONObject) client.getJson(UrlUtil.normalize(jobUrl) + "/" + BUILDS, authorization);
                for (Object buildEntry : array(builds, "builds")) {
                    final JenkinsBuildStatus status = toStatus(jobName, (JSONObject) buildEntry, location, format);
                    // Builds from other repositories, or of commits that weren't asked for, are
                    // skipped.
                    if (status == null || !commits.contains(status.getRevision())) {
                        continue;
                    }
                    final String key = jobName + " " + status.getRevision().toHexString();
                    final JenkinsBuildStatus known = newest.get(key);
                    // Example: builds 12 and 15 of one job for the same commit leave only 15.
                    if (known == null || known.getBuildNumber() < status.getBuildNumber()) {
                        newest.put(key, status);
                    }
                }
            }
            for (JenkinsBuildStatus status : newest.values()) {
                client.report(status.getRevision(), statuses, status);
            }
        }
        catch (IOException | ClassCastException e) {
            LOG.warn("Loading the builds from " + location.getUrl() + " failed: " + e.getMessage());
            throw new GraphException();
        }
        return statuses;
    }

    /** The build's status if it built one of the repository's remotes, else null. */
    @Nullable
    private static JenkinsBuildStatus toStatus(@NotNull String jobName, @NotNull JSONObject build, @NotNull JenkinsLocation location,
                                               @NotNull CommitLabels format) {
        for (Object actionEntry : array(build, "actions")) {
            // Actions that aren't objects or have no lastBuiltRevision object are skipped.
            if (!(actionEntry instanceof JSONObject action) || !(action.get("lastBuiltRevision") instanceof JSONObject revision)) {
                continue;
            }
            final Object sha = revision.get("SHA1");
            if (!(sha instanceof String hex) || !format.matches(hex)) {
                continue;
            }
            boolean ours = false;
            // The loop runs over every URL, and a single match makes the build count as the
            // repository's.
            for (Object remoteUrl : array(action, "remoteUrls")) {
                ours |= remoteUrl instanceof String url && location.isRepositoryUrl(url);
            }
            if (!ours) {
                continue;
            }
            final Object number = build.get("number");
            final Object timestamp = build.get("timestamp");
            final Object result = build.get("result");
            // The first matching action decides the result; the result is pending while "building"
            // is true or when "result" is absent.
            return new JenkinsBuildStatus(jobName,
                                          number instanceof Number n ? n.longValue() : 0,
                                          format.parseId(hex),
                                          JenkinsResult.of(result instanceof String s ? s : null, Boolean.TRUE.equals(build.get("building"))),
                                          timestamp instanceof Number t ? new Date(t.longValue()) : null,
                                          String.valueOf(build.get("url")));
        }
        return null;
    }

    @NotNull
    private static List<?> array(@NotNull JSONObject object, @NotNull String key) {
        // A missing or non-array value yields an empty list, so the loops above simply run zero
        // times.
        return object.get(key) instanceof JSONArray array ? array : List.of();
    }
}
