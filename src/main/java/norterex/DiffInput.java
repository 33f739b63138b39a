/*
 * Source of a comparison's two sides, its existing change blocks, its language and its disposed
 * state.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface DiffInput {
    DiffSide getLeft();

    DiffSide getRight();

    boolean isDisposed();

    List getBlocks();

    @NotNull
    Language getOptions();
}
