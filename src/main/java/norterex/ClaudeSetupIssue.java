package norterex;

/** Why a composer run could not be started. */
public enum ClaudeSetupIssue {
    RESUME_NOT_CONFIGURED,
    PROMPT_MISSING
}
