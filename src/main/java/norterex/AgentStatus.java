package norterex;

import org.jetbrains.annotations.NotNull;

/// Agent status shown in the UI.
///
/// Precedence is running, failed, unread, read.
public enum AgentStatus
{
	RUNNING("agent.output.status.running"),
	FAILED("agent.output.status.failed"),
	UNREAD("agent.output.status.completed"),
	READ("agent.output.status.completed");

	/// Precedence is running, failed, unread, read.
	public static @NotNull AgentStatus fromFlags(final boolean isRunning, final boolean isFailed, final boolean isUnread)
	{
		return isRunning ? RUNNING : isFailed ? FAILED : isUnread ? UNREAD : READ;
	}

	final @NotNull String labelKey;

	AgentStatus(@NotNull final String labelKey)
	{
		this.labelKey = labelKey;
	}
}
