/*
 * Sealed conversation item type whose only permitted implementation is ContentItem.
 */
package norterex;

public sealed interface ConversationItem permits ContentItem {
}
