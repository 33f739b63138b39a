package norterex;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * An opened object: type, size and content stream.
 */
public interface ObjectStream {
    @NotNull
    ObjectType getType();

    long getSize();

    @NotNull
    InputStream openStream() throws IOException;
}
