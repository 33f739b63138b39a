package norterex;

import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/** A response that carries the content of a repository object. */
interface Response {
    /** Where the object's content is written. */
    @NotNull
    OutputStream getBody();
}
