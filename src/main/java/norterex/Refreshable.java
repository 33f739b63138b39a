package norterex;

import org.jetbrains.annotations.NotNull;

/// Something that refreshes itself for a conversation.
public interface Refreshable
{
	void refresh(@NotNull ConversationRef ref);
}
