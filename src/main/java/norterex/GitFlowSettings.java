package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Git-Flow branch names and prefixes of a repository, as {@code git flow init} writes them to the
 * git config (section "gitflow"). A branch counts as a Git-Flow branch also as a remote branch.
 */
public final class GitFlowSettings {
    private static final String SECTION = "gitflow";
    /** Whether a new Git-Flow branch starts at the chosen start point (else at its configured base). */
    static final GitFlowStartPointProp START_POINT = new GitFlowStartPointProp();

    @NotNull private final String masterBranch;
    @NotNull private final String developBranch;
    @NotNull private final String featurePrefix;
    @NotNull private final String releasePrefix;
    @NotNull private final String hotfixPrefix;
    @NotNull private final String supportPrefix;

    GitFlowSettings(@NotNull String masterBranch, @NotNull String developBranch, @NotNull String featurePrefix,
                    @NotNull String releasePrefix, @NotNull String hotfixPrefix, @NotNull String supportPrefix) {
        this.masterBranch = masterBranch;
        this.developBranch = developBranch;
        this.featurePrefix = featurePrefix;
        this.releasePrefix = releasePrefix;
        this.hotfixPrefix = hotfixPrefix;
        this.supportPrefix = supportPrefix;
    }

    /** The settings of a repository that uses Git-Flow (its develop branch is configured), else null. */
    @Nullable
    public static GitFlowSettings of(@NotNull Config2 repository) throws AiConfigException {
        return of(repository.getRepository().getConfig());
    }

    /** The settings in a repository's git config (its develop branch is configured), else null. */
    @Nullable
    public static GitFlowSettings of(@NotNull Repository config) {
        String develop = config.getString(SECTION, "branch", "develop");
        if (develop == null) {
            return null;
        }
        return new GitFlowSettings(get(config, "branch", "master", "master"), develop,
                                   get(config, "prefix", "feature", "feature/"), get(config, "prefix", "release", "release/"),
                                   get(config, "prefix", "hotfix", "hotfix/"), get(config, "prefix", "support", "support/"));
    }

    /**
     * The settings Configure Features writes to a repository that has none: its "main" or "master" branch (else the current
     * branch) as the master branch, "develop", and Git-Flow's usual prefixes.
     */
    @NotNull
    static GitFlowSettings defaults(@NotNull Config2 repository, @Nullable BranchRef2 currentBranch) {
        String master = currentBranch != null ? currentBranch.getShortName() : "main";
        for (String name : new String[]{"main", "master"}) {
            if (repository.resolveRevision(BranchRef2.forLocalBranch(name)) != null) {
                master = name;
                break;
            }
        }
        return new GitFlowSettings(master, "develop", "feature/", "release/", "hotfix/", "support/");
    }

    /** Writes the settings to the repository's git config, as {@code git flow init} reads and writes them. */
    static void applyConfig(@NotNull GitFlowSettings settings, @NotNull Config2 repository) throws AiConfigException {
        Repository config = repository.getRepository().getConfig();
        config.setValues(SECTION, "branch", "master", List.of(settings.masterBranch));
        config.setValues(SECTION, "branch", "develop", List.of(settings.developBranch));
        config.setValues(SECTION, "prefix", "feature", List.of(settings.featurePrefix));
        config.setValues(SECTION, "prefix", "release", List.of(settings.releasePrefix));
        config.setValues(SECTION, "prefix", "hotfix", List.of(settings.hotfixPrefix));
        config.setValues(SECTION, "prefix", "support", List.of(settings.supportPrefix));
        // git flow init, finding the repository set up, writes no version tag prefix: its default (none), as it would write it
        if (config.getString(SECTION, "prefix", "versiontag") == null) {
            config.setValues(SECTION, "prefix", "versiontag", List.of(""));
        }
    }

    @NotNull
    private static String get(@NotNull Repository config, @NotNull String subsection, @NotNull String name, @NotNull String defaultValue) {
        String value = config.getString(SECTION, subsection, name);
        return value != null ? value : defaultValue;
    }

    @NotNull
    public String getDevelopBranchName() {
        return developBranch;
    }

    /** The branch new support branches start from. */
    @NotNull
    public String getDefaultStartPoint() {
        return masterBranch;
    }

    @NotNull
    public String getFeaturePrefix() {
        return featurePrefix;
    }

    @NotNull
    public String getReleasePrefix() {
        return releasePrefix;
    }

    @NotNull
    public String getHotfixPrefix() {
        return hotfixPrefix;
    }

    @NotNull
    public String getSupportPrefix() {
        return supportPrefix;
    }

    public boolean isMasterBranch(@NotNull BranchRef2 ref, boolean includeRemote) {
        return isNamed(ref, masterBranch, includeRemote);
    }

    public boolean isDevelopBranch(@NotNull BranchRef2 ref, boolean includeRemote) {
        return isNamed(ref, developBranch, includeRemote);
    }

    public boolean isFeatureBranch(@NotNull BranchRef2 ref) {
        return hasPrefix(ref, featurePrefix);
    }

    public boolean isReleaseBranch(@NotNull BranchRef2 ref) {
        return hasPrefix(ref, releasePrefix);
    }

    public boolean isHotfixBranch(@NotNull BranchRef2 ref) {
        return hasPrefix(ref, hotfixPrefix);
    }

    public boolean isSupportBranch(@NotNull BranchRef2 ref) {
        return hasPrefix(ref, supportPrefix);
    }

    private static boolean isNamed(@NotNull BranchRef2 ref, @NotNull String name, boolean includeRemote) {
        return (ref.isLocalBranch() || includeRemote && ref.isRemoteBranch()) && ref.getBaseName().equals(name);
    }

    private static boolean hasPrefix(@NotNull BranchRef2 ref, @NotNull String prefix) {
        String name = ref.getBaseName();
        return ref.isBranch() && !prefix.isEmpty() && name.startsWith(prefix) && name.length() > prefix.length();
    }
}
