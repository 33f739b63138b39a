package norterex;

/** A unit of work a {@link ScriptRunner} executes. */
public interface ScriptTask {
}
