package norterex;

import java.io.IOException;

/** Thrown when a {@link LineHashIndex} cannot hold more entries. */
public class IndexOverflowException extends IOException {
}
