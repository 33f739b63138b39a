package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SocketChannel;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Answers one kind of request that a helper program or a second start sends to the running application. */
public interface PipeHandler {
    @NotNull
    String getName();

    /** Reads the request's parameters from {@code params} and returns the reply's lines. */
    @NotNull
    List<String> handle(SocketChannel response, InputStream params) throws IOException;
}
