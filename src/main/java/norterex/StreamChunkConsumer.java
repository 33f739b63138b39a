/*
 * Accumulates streamed tokens in its own TextBuffer and, after each one, passes that same growing
 * buffer to the wrapped consumer.
 */
package norterex;

import java.util.function.Consumer;

class StreamChunkConsumer implements Consumer {

    private final TextBuffer buffer;
    final Consumer consumer;


    StreamChunkConsumer(CommitMessageComposer composer, final Consumer chunk) {
        this.consumer = chunk;
        buffer = new TextBuffer();
    }

    /**
     * Tokens "Fix" and then " bug" deliver the buffer holding "Fix", then the same buffer holding
     * "Fix bug".
     */
    public void appendAndForward(String token) {
        buffer.append(token);
        consumer.accept(buffer);
    }


    @Override
    public void accept(Object token) {
        appendAndForward((String) token);
    }
}
