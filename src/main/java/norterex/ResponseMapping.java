package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** Fills a response from the repository and returns what it made of it. */
interface ResponseMapping {
    Object mapResponse(@NotNull Response response) throws IOException;
}
