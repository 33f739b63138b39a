/*
 * Kinds a conversation item can have, with OTHER for anything unlisted.
 */
package norterex;

public enum ItemKind {
    STEERING,
    REASONING,
    PLAN_UPDATE,
    WEB_SEARCH,
    MCP_TOOL,
    FILE_CHANGE,
    IMAGE_VIEW,
    CONTEXT_COMPACTION,
    ACTIVITY,
    OTHER;
}
