package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The node of a view a context menu is made for: the repository it shows and what is selected in it. */
interface MenuNode {
    /** The repository, null while the view shows none. */
    @Nullable
    ConversationRef getConversation();

    @NotNull
    List<?> getSelection();
}
