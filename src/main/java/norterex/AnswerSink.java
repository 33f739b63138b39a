package norterex;

import java.io.IOException;

/** Takes the lines of an LLM's streamed answer and hands out what they say. */
public interface AnswerSink {
    void write(String line) throws IOException;

    /** The stream ended. */
    void close() throws IOException;
}
