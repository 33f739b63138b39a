package norterex;

import java.io.IOException;

/** Takes the pieces of an LLM's streamed answer as they arrive; may stop the stream by throwing. */
@FunctionalInterface
public interface TokenConsumer {
    void accept(Object token) throws IOException;
}
