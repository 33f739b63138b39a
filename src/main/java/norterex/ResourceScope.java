package norterex;

/** Whether an Azure DevOps REST path is under the organization's URL or the project's. */
public enum ResourceScope {
    org, project
}
