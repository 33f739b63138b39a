package norterex;

public sealed interface AgentEvent permits Empty, EntryAdded, EntryUpdated, EntriesCleared, SessionEnded {
}
