/*
 * Accumulates streamed tokens in its own TextBuffer and, after each one, passes that same growing
 * buffer to the wrapped consumer.
 */
package norterex;

import java.util.function.Consumer;

class StreamTextConsumer implements Consumer {

    private final TextBuffer buffer;
    final Consumer consumer;


    StreamTextConsumer(CommitMessageComposer composer, final Consumer threadPool) {
        this.consumer = threadPool;
        buffer = new TextBuffer();
    }

    /**
     * Tokens "Add" and then " test" deliver the buffer holding "Add", then the same buffer holding
     * "Add test".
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
