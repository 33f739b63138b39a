package norterex;

import java.io.IOException;

/** A worker's background step. */
@FunctionalInterface
public interface Work {
    void run() throws IOException;
}
