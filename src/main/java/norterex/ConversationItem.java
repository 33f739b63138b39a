package norterex;

public sealed interface ConversationItem permits ActivityItem, UserMessageItem, CommandItem, AssistantMessageItem, ErrorItem, ToolCallItem {
}
