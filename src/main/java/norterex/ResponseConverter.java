package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** Turns a response into the consumer of an object's content: the content is copied into the response's body. */
final class ResponseConverter {
    private ResponseConverter() {
    }

    /** The consumer's result is the number of bytes written. */
    @NotNull
    static StreamConsumer convert(@NotNull Response response) {
        return stream -> {
            try {
                return stream.transferTo(response.getBody());
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
        };
    }
}
