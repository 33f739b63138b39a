/*
 * Callback that turns a conversation and a deletion request into a context source and may throw a
 * contextual error.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
interface Preparer
{
    @NotNull
    ContextSource2 prepare( @NotNull ConversationRef conversation, @NotNull DeletionRequest request ) throws ContextualException;
}
