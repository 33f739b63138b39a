/*
 * Callback run by a ComposeExecutor for one generation, with consumers for chunks, text and
 * failures, the amend flag and a cancel token.
 */
package norterex;

import java.util.function.Consumer;

public interface ComposeCallback {

    void run(Consumer chunks, Consumer texts, Consumer failures, boolean amend, CancelToken token);
}
