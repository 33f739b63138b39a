package norterex;

/** Something a conversation update asks its host to do. */
public sealed interface AgentEffect permits FetchEffect, StopRequest, RunRequest, SetupIssueReport, SteerRequest {
}
