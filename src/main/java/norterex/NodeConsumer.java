/*
 * Takes one commit entry per consume call and returns nothing.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

interface NodeConsumer {
    void consume(@NotNull CommitEntry node);
}
