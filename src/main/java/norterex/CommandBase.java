package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** A request with a protocol version and a fixed number of argument lines that needs no answer but "ok". */
public abstract class CommandBase implements PipeHandler {
    private final int argumentCount;

    protected CommandBase(int argumentCount) {
        this.argumentCount = argumentCount;
    }

    public abstract void execute(@NotNull List args);

    @Override
    @NotNull
    public List<String> handle(SocketChannel response, InputStream params) throws IOException {
        PipeStreams.readInt(params);
        List<String> args = new ArrayList<>();
        for (int i = 0; i < argumentCount; i++) {
            args.add(PipeStreams.readString(params));
        }
        execute(args);
        return List.of("ok");
    }
}
