package norterex;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONValue;

/** Reads the lines of a streamed LLM answer and hands the reasoning and the text in it to their consumers. */
public interface StreamFactory {
    /**
     * The OpenAI chat/completions stream: server-sent events "data: {json}" with choices[0].delta.content (the text) and
     * choices[0].delta.reasoning_content (the reasoning), ended by "data: [DONE]"; an unstreamed answer (one JSON object
     * with choices[0].message.content) is read too.
     */
    StreamFactory OPENAI = consumers -> new AnswerSink() {
        @Override
        public void write(String line) {
            String data = line.strip();
            if (data.startsWith("data:")) {
                data = data.substring(5).strip();
            }
            if (data.isEmpty() || data.equals("[DONE]") || !(JSONValue.parse(data) instanceof Map<?, ?> answer)
                || !(answer.get("choices") instanceof List<?> choices) || choices.isEmpty() || !(choices.getFirst() instanceof Map<?, ?> choice)) {
                return;
            }
            Object part = choice.get("delta") instanceof Map<?, ?> delta ? delta : choice.get("message");
            if (part instanceof Map<?, ?> message) {
                if (message.get("reasoning_content") instanceof String reasoning && !reasoning.isEmpty()) {
                    consumers.reasoning().accept(reasoning);
                }
                if (message.get("content") instanceof String text && !text.isEmpty()) {
                    consumers.text().accept(text);
                }
            }
        }

        @Override
        public void close() {
        }
    };

    @NotNull
    AnswerSink wrap(@NotNull TextConsumers consumers);
}
