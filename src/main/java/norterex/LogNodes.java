package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The nodes of a log: its log data with the branches' states, git-flow settings and the repository's log options. */
public final class LogNodes {
    @NotNull
    private final LogData logData;
    @NotNull
    private final BranchInfoMap branchInfos;
    @Nullable
    private final GitFlowSettings gitFlow;
    @NotNull
    private final RepoLogOptions logOptions;

    private LogNodes(@NotNull LogData logData, @NotNull BranchInfoMap branchInfos, @Nullable GitFlowSettings gitFlow, @NotNull RepoLogOptions logOptions) {
        this.logData = logData;
        this.branchInfos = branchInfos;
        this.gitFlow = gitFlow;
        this.logOptions = logOptions;
    }

    @NotNull
    public static LogNodes of(@NotNull LogData logData, @NotNull Map tracking, @NotNull Map ahead, @NotNull Map behind, @NotNull BranchInfoMap branchInfos,
                              @Nullable GitFlowSettings gitFlow, @NotNull RepoLogOptions logOptions) {
        return new LogNodes(logData, branchInfos, gitFlow, logOptions);
    }

    /** The nodes of the log data with every ref in its default state. */
    @NotNull
    public static LogNodes of(@NotNull LogData logData, @Nullable GitFlowSettings gitFlow, @NotNull RepoLogOptions logOptions) {
        java.util.HashMap map = new java.util.HashMap<>();
        logData.getRefs().forEach(ref -> map.put(ref, BranchStatus.DEFAULT));
        return new LogNodes(logData, BranchInfoMap.of(logData, map), gitFlow, logOptions);
    }

    @NotNull
    public LogData getLogData() {
        return logData;
    }
}
