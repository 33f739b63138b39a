/*
 * Functional interface that turns one output line into a result and may fail with IOException.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface ItemAcceptor {
    @NotNull
    ItemResult accept(@NotNull OutputLine line) throws IOException;
}
