/*
 * Checked exception with a fixed message, for cancelled JSON work.
 */
package norterex;

public class JsonCancelledException extends Exception {
    public JsonCancelledException() {
        super("JSON operation cancelled");
    }
}
