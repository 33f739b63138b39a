/*
 * Exposes an AgentEnvironment as typed view settings. Six boolean flags are BooleanSetting objects
 * bound to the environment by key. Compaction mode, sort order and subtree mode are cached in
 * fields, and their setters also write the new value through SettingsAccess. The constructor
 * performs two migrations: it derives compactionMode from the legacy showOnlyFirstParents flag
 * when no compactionMode is stored, then drops that flag, and it chooses the commitSortOrder
 * fallback from the legacy groupCommitsByBranch value. The three enum getters return the cached
 * field, so values written straight into the environment after construction are not seen.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class CommitViewSettings {
    private final AgentEnvironment settings;
    private final FilterConfig filterConfiguration;
    private final BooleanSetting includeTrackedBranches;
    private final BooleanSetting loadGravatars;
    private final BooleanSetting allowCommandsOnSpecialCommits;
    private final BooleanSetting enableHostingProvider;
    private final BooleanSetting allowMultipleWindowsForSameLocation;
    private final BooleanSetting topoFiltering;
    private CompactionMode compactionMode;
    private CommitOrder commitSortOrder;
    private SubtreeMode subtreeFollowMode;

    public CommitViewSettings(AgentEnvironment settings) {
        this.settings = settings;
        // The filter configuration is built once, from whatever raw value the environment map
        // holds under this key.
        filterConfiguration = new FilterConfig(settings.toMap().get("filterConfiguration"));
        includeTrackedBranches = new BooleanSetting("includeTrackedBranches", true, settings);
        loadGravatars = new BooleanSetting("loadGravatars", true, settings);
        allowCommandsOnSpecialCommits = new BooleanSetting("allowCommandsOnSpecialCommits", false, settings);
        enableHostingProvider = new BooleanSetting("enableHostingProvider", true, settings);
        allowMultipleWindowsForSameLocation = new BooleanSetting("allowMultipleWindowsForSameLocation", false,
                settings);
        topoFiltering = new BooleanSetting("topoFiltering", true, settings);

        // Migrate from old showOnlyFirstParents boolean to new compactionMode enum
        if (!settings.contains("compactionMode")) {
            // The legacy flag is read here, before it is removed below; a missing flag counts as
            // false.
            boolean oldFirstParents = settings.getBoolean("showOnlyFirstParents", false);
            // The setter is called instead of assigning the field so that the migrated value is
            // persisted. On the next construction contains("compactionMode") is then true and this
            // branch is skipped; for example showOnlyFirstParents=true becomes FIRST_PARENT_ONLY.
            setCompactionMode(oldFirstParents ? CompactionMode.FIRST_PARENT_ONLY : CompactionMode.FULL_GRAPH);
        } else {
            this.compactionMode = (CompactionMode) SettingsAccess.read("compactionMode", CompactionMode.FULL_GRAPH, CompactionMode.class, settings);
        }
        // The legacy key is removed on both branches. This runs only after the migration has read
        // it; removing it earlier would make every migration fall back to FULL_GRAPH.
        settings.remove("showOnlyFirstParents");

        // Migrate groupCommitsByBranch to commitSortOrder
        Boolean groupCommits = SettingsAccess.readBoolean("groupCommitsByBranch", settings);
        // Only an explicit FALSE selects CHRONOLOGICAL. TRUE, or an absent value (null), gives
        // BRANCH_GROUPED. This value is only the fallback handed to the read of commitSortOrder.
        CommitOrder defaultOrder = Boolean.FALSE.equals(groupCommits) ? CommitOrder.CHRONOLOGICAL : CommitOrder.BRANCH_GROUPED;
        this.commitSortOrder = (CommitOrder) SettingsAccess.read("commitSortOrder", defaultOrder, CommitOrder.class, settings);
        // The subtree mode falls back to GraphConfig.defaultLayout when SettingsAccess.read has no
        // stored value.
        this.subtreeFollowMode = (SubtreeMode) SettingsAccess.read("subtreeFollowMode", GraphConfig.defaultLayout, SubtreeMode.class, settings);
    }

    public boolean isIncludeTrackedBranches() {
        return includeTrackedBranches.get();
    }

    public void setIncludeTrackedBranches(boolean includeTrackedBranches) {
        this.includeTrackedBranches.set(includeTrackedBranches);
    }

    @NotNull
    public CommitOrder getCommitSortOrder() {
        return commitSortOrder;
    }

    public void setCommitSortOrder(@NotNull CommitOrder commitSortOrder) {
        // The cached field is updated before the write, so the getter reflects the change at once.
        this.commitSortOrder = commitSortOrder;
        SettingsAccess.write("commitSortOrder", commitSortOrder, settings);
    }

    @NotNull
    public SubtreeMode getSubtreeFollowMode() {
        return subtreeFollowMode;
    }

    public void setSubtreeFollowMode(@NotNull SubtreeMode subtreeFollowMode) {
        // For DISABLED both the cached field and the stored value stay as they were, so
        // getSubtreeFollowMode keeps returning the previous mode.
        if (subtreeFollowMode == SubtreeMode.DISABLED) {
            // this mode is never stored
            return;
        }

        this.subtreeFollowMode = subtreeFollowMode;
        SettingsAccess.write("subtreeFollowMode", subtreeFollowMode, settings);
    }

    public boolean isLoadGravatars() {
        return loadGravatars.get();
    }

    public void setLoadGravatars(boolean loadGravatars) {
        this.loadGravatars.set(loadGravatars);
    }

    public boolean isAllowCommandsOnSpecialCommits() {
        return allowCommandsOnSpecialCommits.get();
    }

    public void setAllowCommandsOnSpecialCommits(boolean allowCommandsOnSpecialCommits) {
        this.allowCommandsOnSpecialCommits.set(allowCommandsOnSpecialCommits);
    }

    /**
     * These two accessors lock on this instance; the other accessors in the class do not lock.
     */
    public synchronized boolean isEnableHostingProvider() {
        return enableHostingProvider.get();
    }

    public synchronized void setEnableHostingProvider(boolean enableHostingProvider) {
        this.enableHostingProvider.set(enableHostingProvider);
    }

    public boolean isAllowMultipleWindowsForSameLocation() {
        return allowMultipleWindowsForSameLocation.get();
    }

    public void setAllowMultipleWindowsForSameLocation(boolean allowMultipleWindowsForSameLocation) {
        this.allowMultipleWindowsForSameLocation.set(allowMultipleWindowsForSameLocation);
    }

    @NotNull
    public CompactionMode getCompactionMode() {
        return compactionMode;
    }

    /**
     * The constructor also uses this setter for migration, so it must only depend on settings
     * already assigned.
     */
    public void setCompactionMode(@NotNull CompactionMode compactionMode) {
        this.compactionMode = compactionMode;
        SettingsAccess.write("compactionMode", compactionMode, settings);
    }

    public boolean isTopoFiltering() {
        return topoFiltering.get();
    }

    public void setTopoFiltering(boolean topoFiltering) {
        this.topoFiltering.set(topoFiltering);
    }

    public FilterConfig getFilterConfiguration() {
        return filterConfiguration;
    }
}
