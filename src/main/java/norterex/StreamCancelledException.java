/*
 * IOException thrown from the token callback when the scope is cancelled; CommitMessageComposer
 * recognises it and ends without reporting.
 */
package norterex;

import java.io.IOException;

class StreamCancelledException extends IOException {

    public StreamCancelledException() {
    }
}
