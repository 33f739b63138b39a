/*
 * IOException with a fixed message, for when a page limit is reached.
 */
package norterex;

import java.io.IOException;

public class PageLimitException extends IOException {
    public PageLimitException() {
        super("Page limit reached");
    }
}
