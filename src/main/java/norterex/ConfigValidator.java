package norterex;

import java.io.IOException;
import java.nio.file.Path;

/** Checks an edited config file (written to the given path) before it is saved; fails with what is wrong. */
@FunctionalInterface
interface ConfigValidator {
    void validate(Path file) throws IOException;
}
