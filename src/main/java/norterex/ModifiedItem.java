/*
 * Item that pairs an ItemSource with a target ConversationRef and a modified flag; toString
 * appends the flag to the base name, for example "name(modified=true)".
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class ModifiedItem extends ItemBase {
    @NotNull
    private final ConversationRef target;
    private final boolean modified;

    public ModifiedItem(@NotNull ItemSource source, @NotNull ConversationRef target, boolean modified) {

        super(source);

        this.target = target;
        this.modified = modified;

    }

    @Override
    public String toString() {

        return getName() + "(modified=" + this.modified + ")";

    }

    @Override
    @NotNull
    public ConversationRef getTarget() {

        return this.target;

    }

    public boolean isModified() {

        return this.modified;

    }
}
