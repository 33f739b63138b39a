/*
 * Receives a finished comparison's changes and block list, together with the builder that produced
 * them.
 */
package norterex;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public interface BlockConsumer {
    void accept(List changes, @Nullable Map indents, ChangeList2 blocks, CompareBlockBuilder builder);
}
