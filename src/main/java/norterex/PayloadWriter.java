/*
 * Writes a payload; ChangeResult.writePayload writes an int 1 before calling it.
 */
package norterex;

public interface PayloadWriter {
    void writeTo(DataWriter writer);
}
