/*
 * A node that wraps a LineStatus model and attaches itself to its owning LinkBuffer when
 * constructed. Previous and next nodes are asked of the owner, so after clearOwner both return
 * null. toString gives the model's text.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("JavaDoc")
public abstract class TreeNode {
    private final LineStatus model;
    @Nullable
    private LinkBuffer owner;

    protected TreeNode(@NotNull final LinkBuffer owner, @NotNull final LineStatus model) {
        this.owner = owner;
        this.model = model;
        // Attaching happens inside this constructor, before any subclass constructor body runs.
        owner.attach(this);
    }

    @Override
    @NotNull
    public final String toString() {
        return this.model.toString();
    }

    @Nullable
    public final LinkBuffer getOwner() {
        return this.owner;
    }

    public final void clearOwner() {
        this.owner = null;
    }

    @NotNull
    public final LineStatus getModel() {
        return this.model;
    }

    @Nullable
    public final TreeNode getPrevious() {
        if (this.owner == null) {
            return null;
        }
        return this.owner.previousOf(this);
    }

    @Nullable
    public final TreeNode getNext() {
        if (this.owner == null) {
            return null;
        }
        return this.owner.nextOf(this);
    }
}
