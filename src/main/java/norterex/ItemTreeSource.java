package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The repository a path log item belongs to ({@link LogItem2}; the present {@link TreeSource} walks a tree's entries,
 * another thing).
 */
interface ItemTreeSource {
    @NotNull
    ConversationRef getTree();
}
