package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The line pairs at which a block is cut into parts that are compared on their own. */
record BlockList(@NotNull List<Anchor> cuts) {
    @NotNull
    List<Anchor> getCuts() {
        return cuts;
    }
}
