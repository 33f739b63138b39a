/*
 * A strategy for removing a conversation's data if it exists. NEVER removes nothing and always
 * reports false.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

interface RemovalCheck {
  RemovalCheck NEVER = (conversation, request) -> false;

   boolean removeIfExists(@NotNull ConversationRef conversation, @NotNull DeletionRequest request) throws RepositoryException;
}
