/*
 * Item that only wraps an ItemSource and marks itself as uninitialized in toString, for example
 * "name(uninitialized)".
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public class UninitializedItem extends ItemBase {
    public UninitializedItem(@NotNull ItemSource source) {

        super(source);

    }

    @Override
    public String toString() {

        return getName() + "(uninitialized)";

    }
}
