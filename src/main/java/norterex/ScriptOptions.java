package norterex;

/** The options a runner is attached with ({@link ScriptSession#attach}). */
public interface ScriptOptions {
}
