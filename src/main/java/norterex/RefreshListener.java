package norterex;

/// Receives Agent workflow-note refresh requests after store mutations.
@FunctionalInterface
public interface RefreshListener {
    /// Refreshes Agent-originated workflow on one conversation root.
    ///
    /// @param root conversation root whose workflow state changed
    void refresh(
        @org.jetbrains.annotations.NotNull ConversationRef root);
}
